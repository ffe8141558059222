/*
 * Exercises the cluster membership calls against a running three-member etcd. One effect lists the
 * members, adds a member by peer URL, updates that member's peer URL and removes it, and the four
 * responses are checked afterwards. A second removal of the same ID then runs on its own and must
 * fail with NOT_FOUND. Each effect gets its own ClusterClient layer over a fresh channel.
 */
package com.github.torbenia.reactiveconfig.etcd.gen.rpc

import com.github.torbenia.reactiveconfig.etcd.gen.rpc.Etcd._
import com.github.torbenia.reactiveconfig.etcd.gen.rpc.ZioRpc.ClusterClient
import io.grpc.Status
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class ClusterClientTest {
  @Test def addUpdateAndRemoveAMember(): Unit = {
    val (before, added, updated, removed) = run((for {
      before <- ClusterClient.memberList(MemberListRequest())
      added <- ClusterClient.memberAdd(MemberAddRequest(peerURLs = Seq("http://127.0.0.1:42380")))
      // The update and the remove both use the ID that etcd assigned in the add response, so these
      // steps must stay in this order.
      updated <- ClusterClient.memberUpdate(MemberUpdateRequest(added.getMember.iD, Seq("http://127.0.0.1:42381")))
      removed <- ClusterClient.memberRemove(MemberRemoveRequest(added.getMember.iD))
    } yield (before, added, updated, removed)).provideCustomLayer(ClusterClient.live(channel)))

    assertEquals(3, before.members.size)
    assertTrue(before.members.forall(m => m.name.nonEmpty && m.clientURLs.nonEmpty), before.toProtoString)
    val member = added.getMember
    assertEquals(Seq("http://127.0.0.1:42380"), member.peerURLs)
    assertEquals("", member.name, "an added member has no name until it starts")
    assertEquals(4, added.members.size)
    assertEquals(Seq("http://127.0.0.1:42381"), updated.members.find(_.iD == member.iD).map(_.peerURLs).getOrElse(Nil))
    assertEquals(before.members.map(_.iD).toSet, removed.members.map(_.iD).toSet)

    val refused = failure(ClusterClient.memberRemove(MemberRemoveRequest(member.iD)).provideCustomLayer(ClusterClient.live(channel)))
    assertEquals(Status.Code.NOT_FOUND, refused.getCode)
    assertEquals("etcdserver: member not found", refused.getDescription)
  }
}
