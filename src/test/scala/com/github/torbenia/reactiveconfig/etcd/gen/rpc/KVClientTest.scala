/*
 * Runs the KV service against etcd under a key prefix of its own. One effect does two puts, a
 * prefix range, the same compare-and-swap transaction twice, a prefix delete that returns previous
 * values, and a range after each change. A separate effect then compacts at the second put's
 * revision and reads at the first put's revision, which etcd must refuse with OUT_OF_RANGE.
 */
package com.github.torbenia.reactiveconfig.etcd.gen.rpc

import com.github.torbenia.reactiveconfig.etcd.gen.rpc.Etcd._
import com.github.torbenia.reactiveconfig.etcd.gen.rpc.ZioRpc.KVClient
import io.grpc.Status
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class KVClientTest {
  private def put(key: String, value: String) = RequestOp(RequestOp.Request.RequestPut(PutRequest(key = bytes(key), value = bytes(value))))

  @Test def putRangeTxnDeleteAndCompact(): Unit = {
    val p = prefix("kv")
    // Puts "won" on a while a still holds "1"; otherwise puts "lost" on b.
    val txn = TxnRequest(
      compare = Seq(Compare(result = Compare.CompareResult.EQUAL, target = Compare.CompareTarget.VALUE, key = bytes(p + "a"), targetUnion = Compare.TargetUnion.Value(bytes("1")))),
      success = Seq(put(p + "a", "won")),
      failure = Seq(put(p + "b", "lost")))
    // Covers every key under p. rangeEnd is p with its last byte raised by one, so a prefix ending
    // in '/' gets an end ending in '0'.
    val all = RangeRequest(key = bytes(p), rangeEnd = prefixEnd(p))

    val (first, second, ranged, won, lost, afterTxns, deleted, afterDelete) = run((for {
      first <- KVClient.put(PutRequest(key = bytes(p + "a"), value = bytes("1")))
      second <- KVClient.put(PutRequest(key = bytes(p + "b"), value = bytes("2")))
      ranged <- KVClient.range(all)
      won <- KVClient.txn(txn)
      // The first txn overwrote a with "won". This second run of the same request finds a no
      // longer equal to "1", so it takes the failure branch and puts "lost" on b.
      lost <- KVClient.txn(txn)
      afterTxns <- KVClient.range(all)
      deleted <- KVClient.deleteRange(DeleteRangeRequest(key = bytes(p), rangeEnd = prefixEnd(p), prevKv = true))
      afterDelete <- KVClient.range(all)
    } yield (first, second, ranged, won, lost, afterTxns, deleted, afterDelete)).provideCustomLayer(KVClient.live(channel)))

    // This holds only if no other write reaches etcd between the two puts.
    assertEquals(first.getHeader.revision + 1, second.getHeader.revision)
    assertEquals(Seq(p + "a" -> "1", p + "b" -> "2"), ranged.kvs.map(kv => kv.key.toStringUtf8 -> kv.value.toStringUtf8))
    assertEquals(2L, ranged.count)
    assertEquals(second.getHeader.revision, ranged.getHeader.revision)
    // Key a is reported at the revision where it was last written, which is the first put's.
    assertEquals(first.getHeader.revision, ranged.kvs.head.modRevision)

    assertTrue(won.succeeded)
    assertFalse(lost.succeeded)
    assertTrue(lost.responses.head.response.isResponsePut)
    assertEquals(Seq("won", "lost"), afterTxns.kvs.map(_.value.toStringUtf8))

    assertEquals(2L, deleted.deleted)
    assertEquals(Seq(p + "a", p + "b"), deleted.prevKvs.map(_.key.toStringUtf8))
    assertTrue(afterDelete.kvs.isEmpty)

    // Compacting at the second put makes the first put's revision unreadable.
    val refused = failure((KVClient.compact(CompactionRequest(revision = second.getHeader.revision)) *>
      KVClient.range(RangeRequest(key = bytes(p + "a"), revision = first.getHeader.revision))).provideCustomLayer(KVClient.live(channel)))
    assertEquals(Status.Code.OUT_OF_RANGE, refused.getCode)
    assertEquals("etcdserver: mvcc: required revision has been compacted", refused.getDescription)
  }
}
