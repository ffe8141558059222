package com.github.torbenia.reactiveconfig.etcd.gen.rpc

import com.github.torbenia.reactiveconfig.etcd.gen.rpc.Etcd._
import com.github.torbenia.reactiveconfig.etcd.gen.rpc.ZioRpc.MaintenanceClient
import io.grpc.Status
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class MaintenanceClientTest {
  @Test def statusHashAlarmDefragmentAndSnapshot(): Unit = {
    val (alarms, status, hash, chunks) = run((for {
      alarms <- MaintenanceClient.alarm(AlarmRequest(action = AlarmRequest.AlarmAction.GET, alarm = AlarmType.NONE))
      _ <- MaintenanceClient.defragment(DefragmentRequest())
      status <- MaintenanceClient.status(StatusRequest())
      hash <- MaintenanceClient.hash(HashRequest())
      chunks <- MaintenanceClient.snapshot(SnapshotRequest()).runCollect
    } yield (alarms, status, hash, chunks)).provideCustomLayer(MaintenanceClient.live(channel)))

    assertTrue(alarms.alarms.isEmpty, alarms.toProtoString)
    assertTrue(status.version.matches("""\d+\.\d+\.\d+.*"""), status.version)
    assertTrue(status.dbSize > 0)
    assertNotEquals(0L, status.leader)
    assertEquals(status.getHeader.clusterId, hash.getHeader.clusterId)
    assertNotEquals(0, hash.hash)
    // The snapshot is the database file followed by its 32-byte SHA-256.
    assertEquals(status.dbSize + 32, chunks.map(_.blob.size.toLong).sum)
    assertEquals(0L, chunks.last.remainingBytes)

    // The Alarm values decode into the hand-kept AlarmType, unknown ones included.
    assertEquals(AlarmType.NOSPACE, AlarmMember.parseFrom(AlarmMember(1, AlarmType.NOSPACE).toByteArray).alarm)
    assertEquals(AlarmType.Unrecognized(2), AlarmMember.parseFrom(AlarmMember(1, AlarmType.fromValue(2)).toByteArray).alarm)

    // Maintenance has no request that etcd refuses harmlessly, so the mistake is a deadline that has passed.
    val refused = failure(MaintenanceClient.withTimeoutMillis(0).snapshot(SnapshotRequest()).runDrain
      .provideCustomLayer(MaintenanceClient.live(channel)))
    assertEquals(Status.Code.DEADLINE_EXCEEDED, refused.getCode)
  }
}
