/*
 * Grants a 60-second lease against etcd, attaches a key to it, reads its remaining time and keys,
 * sends two keep-alives, revokes the lease and checks that the key has gone. All of this runs in
 * one effect over combined KV and lease layers. Revoking the same lease a second time must then
 * fail with NOT_FOUND.
 */
package com.github.torbenia.reactiveconfig.etcd.gen.rpc

import com.github.torbenia.reactiveconfig.etcd.gen.rpc.Etcd._
import com.github.torbenia.reactiveconfig.etcd.gen.rpc.ZioRpc.{KVClient, LeaseClient}
import io.grpc.Status
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import zio.stream.ZStream

class LeaseClientTest {
  @Test def grantAttachKeepAliveAndRevoke(): Unit = {
    val key = prefix("lease") + "held"
    val layer = KVClient.live(channel) ++ LeaseClient.live(channel)
    val (granted, ttl, kept, revoked) = run((for {
      granted <- LeaseClient.leaseGrant(LeaseGrantRequest(tTL = 60))
      _ <- KVClient.put(PutRequest(key = bytes(key), value = bytes("v"), lease = granted.iD))
      ttl <- LeaseClient.leaseTimeToLive(LeaseTimeToLiveRequest(iD = granted.iD, keys = true))
      // The request stream never ends after its two requests, so the call stays open. take(2) ends
      // it once two responses have arrived, and each response echoes the lease ID and the full
      // 60-second TTL.
      kept <- LeaseClient.leaseKeepAlive(ZStream(LeaseKeepAliveRequest(granted.iD), LeaseKeepAliveRequest(granted.iD)) ++ ZStream.never)
        .take(2).runCollect
      _ <- LeaseClient.leaseRevoke(LeaseRevokeRequest(granted.iD))
      revoked <- KVClient.range(RangeRequest(key = bytes(key)))
    } yield (granted, ttl, kept, revoked)).provideCustomLayer(layer))

    assertEquals(60L, granted.tTL)
    assertEquals("", granted.error)
    assertEquals(granted.iD, ttl.iD)
    assertEquals(60L, ttl.grantedTTL)
    assertTrue(ttl.tTL > 0 && ttl.tTL <= 60, s"TTL ${ttl.tTL}")
    assertEquals(Seq(key), ttl.keys.map(_.toStringUtf8))
    assertEquals(Seq(granted.iD -> 60L, granted.iD -> 60L), kept.map(r => r.iD -> r.tTL))
    assertTrue(revoked.kvs.isEmpty, "revoking the lease deletes its key")

    val refused = failure(LeaseClient.leaseRevoke(LeaseRevokeRequest(granted.iD)).provideCustomLayer(layer))
    assertEquals(Status.Code.NOT_FOUND, refused.getCode)
    assertEquals("etcdserver: requested lease not found", refused.getDescription)
  }
}
