/*
 * Watches a fresh key prefix in etcd and checks that two puts and a delete made through the KV
 * client arrive as three events in that order. A watch whose create request carries a 3 MiB key
 * must then fail with RESOURCE_EXHAUSTED.
 */
package com.github.torbenia.reactiveconfig.etcd.gen.rpc

import com.github.torbenia.reactiveconfig.etcd.gen.kv.Event.EventType
import com.github.torbenia.reactiveconfig.etcd.gen.rpc.Etcd._
import com.github.torbenia.reactiveconfig.etcd.gen.rpc.ZioRpc.{KVClient, WatchClient}
import io.grpc.Status
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import zio.stream.ZStream

class WatchClientTest {
  /**
   * Sends one create request and then never completes. This keeps the bidirectional call open
   * until the consumer stops taking responses.
   */
  private def create(request: WatchCreateRequest) =
    ZStream(WatchRequest(WatchRequest.RequestUnion.CreateRequest(request))) ++ ZStream.never

  @Test def watchSeesPutsAndDeletesInOrder(): Unit = {
    val p = prefix("watch")
    // The delete has no range end, so it removes only a and leaves b. Its event carries an empty
    // value.
    val changes = KVClient.put(PutRequest(key = bytes(p + "a"), value = bytes("1"))) *>
      KVClient.put(PutRequest(key = bytes(p + "b"), value = bytes("2"))) *>
      KVClient.deleteRange(DeleteRangeRequest(key = bytes(p + "a")))
    // The changes start once etcd says the watch is created; taking three events stops the stream.
    val events = run(WatchClient.watch(create(WatchCreateRequest(key = bytes(p), rangeEnd = prefixEnd(p))))
      .tap(response => changes.when(response.created))
      .mapConcat(_.events)
      .take(3)
      .runCollect
      .provideCustomLayer(KVClient.live(channel) ++ WatchClient.live(channel)))

    assertEquals(
      Seq((EventType.PUT, p + "a", "1"), (EventType.PUT, p + "b", "2"), (EventType.DELETE, p + "a", "")),
      events.map(e => (e.`type`, e.getKv.key.toStringUtf8, e.getKv.value.toStringUtf8)))

    // etcd takes requests up to 2 MiB (with its gRPC overhead), so a 3 MiB key is refused.
    val refused = failure(WatchClient.watch(create(WatchCreateRequest(key = bytes("k" * (3 << 20))))).runDrain
      .provideCustomLayer(WatchClient.live(channel)))
    assertEquals(Status.Code.RESOURCE_EXHAUSTED, refused.getCode)
  }
}
