/*
 * Serves small in-process implementations of the five generated service traits on a loopback port
 * and drives them through the generated clients, with no etcd involved. served starts the server,
 * reads its bound port and returns a managed channel to it. Each test opens that channel with use
 * and runs client calls over it. The tests check that requests, metadata and streams reach the
 * implementations, that ZTransform changes failures on the server and on the client, and that call
 * options such as deadlines reach the call.
 */
package com.github.torbenia.reactiveconfig.etcd.gen.rpc

import java.util.concurrent.TimeUnit.MILLISECONDS
import java.util.concurrent.atomic.AtomicInteger

import com.github.torbenia.reactiveconfig.etcd.gen.kv.{Event, KeyValue}
import com.github.torbenia.reactiveconfig.etcd.gen.rpc.Etcd.{bytes, failure, run}
import com.github.torbenia.reactiveconfig.etcd.gen.rpc.ZioRpc._
import com.google.protobuf.ByteString
import io.grpc.{CallOptions, ManagedChannelBuilder, Metadata, ServerBuilder, Status}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import scalapb.zio_grpc.{RequestContext, SafeMetadata, ServerLayer, ServiceList, ZChannel, ZManagedChannel, ZTransform}
import zio.{Has, IO, Managed, ZIO}
import zio.stream.{Stream, ZStream}

/** Small implementations of the five services, served in-process on a loopback port. */
object ServerBindingTest {
  /**
   * KVImpl.range reads this key, and clientsReachServedImplementations sets it, so the range value
   * shows whether call metadata travels.
   */
  val header: Metadata.Key[String] = Metadata.Key.of("x-caller", Metadata.ASCII_STRING_MARSHALLER)
  /**
   * KVImpl.put fails with this status; the tests compare its code and description with what the
   * client receives.
   */
  val refused: Status = Status.FAILED_PRECONDITION.withDescription("no puts here")
  /**
   * Counts watch calls that reach WatchImpl. The object shares it across tests, so it is only
   * compared as a before-and-after difference.
   */
  val watchCalls = new AtomicInteger

  /** Ranges answer with the caller's header as the value; puts fail; txn never answers. */
  object KVImpl extends RCKV[Any] {
    def range(request: RangeRequest): ZIO[Has[RequestContext], Status, RangeResponse] =
      // A call without the header gets the value "nobody".
      ZIO.accessM[Has[RequestContext]](_.get.metadata.get(header)).map(caller =>
        RangeResponse(kvs = Seq(KeyValue(key = request.key, value = bytes(caller.getOrElse("nobody"))))))
    def put(request: PutRequest): IO[Status, PutResponse] = ZIO.fail(refused)
    def deleteRange(request: DeleteRangeRequest): IO[Status, DeleteRangeResponse] = ZIO.fail(Status.UNIMPLEMENTED)
    /**
     * Never completes, so a txn call ends only through a client deadline; callOptionsReachTheCall
     * relies on this.
     */
    def txn(request: TxnRequest): IO[Status, TxnResponse] = ZIO.never
    def compact(request: CompactionRequest): IO[Status, CompactionResponse] = ZIO.fail(Status.UNIMPLEMENTED)
  }

  /** Answers each create request with an event for its key. */
  object WatchImpl extends Watch {
    def watch(request: Stream[Status, WatchRequest]): Stream[Status, WatchResponse] =
      // The counter is bumped when the server starts the stream, before any request is mapped.
      ZStream.fromEffect(ZIO.effectTotal(watchCalls.incrementAndGet())) *> request.map(r =>
        WatchResponse(created = true, events = Seq(Event(kv = Some(KeyValue(key = r.getCreateRequest.key))))))
  }

  object LeaseImpl extends Lease {
    def leaseGrant(request: LeaseGrantRequest): IO[Status, LeaseGrantResponse] = ZIO.fail(Status.UNIMPLEMENTED)
    def leaseRevoke(request: LeaseRevokeRequest): IO[Status, LeaseRevokeResponse] = ZIO.fail(Status.UNIMPLEMENTED)
    /**
     * Answers each request with its own ID and a fixed TTL of 5.
     */
    def leaseKeepAlive(request: Stream[Status, LeaseKeepAliveRequest]): Stream[Status, LeaseKeepAliveResponse] =
      request.map(r => LeaseKeepAliveResponse(iD = r.iD, tTL = 5))
    def leaseTimeToLive(request: LeaseTimeToLiveRequest): IO[Status, LeaseTimeToLiveResponse] = ZIO.fail(Status.UNIMPLEMENTED)
  }

  object ClusterImpl extends Cluster {
    def memberAdd(request: MemberAddRequest): IO[Status, MemberAddResponse] = ZIO.fail(Status.UNIMPLEMENTED)
    def memberRemove(request: MemberRemoveRequest): IO[Status, MemberRemoveResponse] = ZIO.fail(Status.UNIMPLEMENTED)
    def memberUpdate(request: MemberUpdateRequest): IO[Status, MemberUpdateResponse] = ZIO.fail(Status.UNIMPLEMENTED)
    /**
     * memberList is the only call here that succeeds; it returns one fixed member with ID 7.
     */
    def memberList(request: MemberListRequest): IO[Status, MemberListResponse] =
      ZIO.succeed(MemberListResponse(members = Seq(Member(iD = 7, name = "only"))))
  }

  /** Snapshot sends three chunks of the bytes 0 to 5. */
  object MaintenanceImpl extends Maintenance {
    def alarm(request: AlarmRequest): IO[Status, AlarmResponse] = ZIO.fail(Status.UNIMPLEMENTED)
    def status(request: StatusRequest): IO[Status, StatusResponse] = ZIO.fail(Status.UNIMPLEMENTED)
    def defragment(request: DefragmentRequest): IO[Status, DefragmentResponse] = ZIO.fail(Status.UNIMPLEMENTED)
    def hash(request: HashRequest): IO[Status, HashResponse] = ZIO.fail(Status.UNIMPLEMENTED)
    def snapshot(request: SnapshotRequest): Stream[Status, SnapshotResponse] =
      // For i = 0, 2 and 4, each chunk holds bytes i and i+1 with remainingBytes 4 - i. That gives
      // remaining counts of 4, 2 and 0 and the bytes 0 to 5 in order.
      ZStream(0, 2, 4).map(i => SnapshotResponse(remainingBytes = 4L - i, blob = ByteString.copyFrom(Array[Byte](i.toByte, (i + 1).toByte))))
  }

  /** Serves the services on a free loopback port and gives a channel to it. */
  def served(services: ServiceList[Any]): Managed[Throwable, Managed[Throwable, ZChannel[Any]]] =
    // Port 0 lets the OS pick a free port, which is then read from the built server. The outer
    // Managed owns the server and the inner one owns the channel, so the server stays up while the
    // channel is in use.
    ServerLayer.fromServiceList(ServerBuilder.forPort(0), services).build.mapM(_.get.port).map(port =>
      ZManagedChannel(ManagedChannelBuilder.forAddress("localhost", port).usePlaintext()))

  val all: ServiceList[Any] =
    ServiceList.add(KVImpl).add(WatchImpl).add(LeaseImpl).add(ClusterImpl).add(MaintenanceImpl)

  /** Turns every failure into ABORTED, keeping the description. */
  def aborting[R]: ZTransform[R, Status, R] = new ZTransform[R, Status, R] {
    // The status cause is not carried over; only the description is.
    def effect[A](io: ZIO[R, Status, A]): ZIO[R, Status, A] = io.mapError(s => Status.ABORTED.withDescription(s.getDescription))
    def stream[A](io: ZStream[R, Status, A]): ZStream[R, Status, A] = io.mapError(s => Status.ABORTED.withDescription(s.getDescription))
  }
}

class ServerBindingTest {
  import ServerBindingTest._

  @Test def clientsReachServedImplementations(): Unit = {
    // KVClient is used as a managed stub so it can carry its own metadata. The other four clients
    // come from layers over the same channel.
    val (ranged, members, chunks, watched, kept, put) = run(served(all).use(channel => KVClient.managed[Any, Any](channel).use { kv =>
      for {
        ranged <- kv.withMetadataM(SafeMetadata.make.tap(_.put(header, "tester"))).range(RangeRequest(key = bytes("k")))
        members <- ClusterClient.memberList(MemberListRequest())
        chunks <- MaintenanceClient.snapshot(SnapshotRequest()).runCollect
        // With no trailing never, the request stream ends after one create request, and the
        // server's mapped response stream ends with it.
        watched <- WatchClient.watch(ZStream(WatchRequest(WatchRequest.RequestUnion.CreateRequest(WatchCreateRequest(key = bytes("w")))))).runCollect
        kept <- LeaseClient.leaseKeepAlive(ZStream(LeaseKeepAliveRequest(1), LeaseKeepAliveRequest(2))).runCollect
        // either keeps the put's failure as a value, so the other results are still returned.
        put <- kv.put(PutRequest()).either
      } yield (ranged, members, chunks, watched, kept, put)
    }.provideCustomLayer(ClusterClient.live(channel) ++ MaintenanceClient.live(channel) ++ WatchClient.live(channel) ++ LeaseClient.live(channel))))

    assertEquals(Seq("k" -> "tester"), ranged.kvs.map(kv => kv.key.toStringUtf8 -> kv.value.toStringUtf8))
    assertEquals(Seq(Member(iD = 7, name = "only")), members.members)
    assertEquals(Seq(4L, 2L, 0L), chunks.map(_.remainingBytes))
    assertEquals((0 to 5).map(_.toByte), chunks.flatMap(_.blob.toByteArray))
    assertEquals(Seq("w"), watched.flatMap(_.events.map(_.getKv.key.toStringUtf8)))
    assertEquals(Seq(1L -> 5L, 2L -> 5L), kept.map(r => r.iD -> r.tTL))
    assertEquals(refused.getCode, put.left.toOption.get.getCode)
    assertEquals(refused.getDescription, put.left.toOption.get.getDescription)
  }

  @Test def transformsChangeServicesAndClients(): Unit = {
    // aborting is applied on the server to KVImpl only, so put's FAILED_PRECONDITION leaves the
    // server as ABORTED with the same description.
    val abortingKV = served(ServiceList.add(KVImpl.transform[Any, Has[RequestContext]](aborting)).add(WatchImpl))
    val onServer = failure(abortingKV.use(channel => KVClient.put(PutRequest()).provideCustomLayer(KVClient.live(channel))))
    assertEquals(Status.Code.ABORTED, onServer.getCode)
    assertEquals(refused.getDescription, onServer.getDescription)

    // Read before the client-side calls so the watch counter can be compared afterwards.
    val before = watchCalls.get
    // Each call must fail: flip turns its Status into the result.
    val (viaClient, watch, keepAlive) = run(served(all).use(channel => for {
      viaClient <- KVClient.managed[Any, Any](channel).use(_.transform(aborting).put(PutRequest()).flip)
      watch <- WatchClient.managed[Any, Any](channel).use(_.transform(aborting).watch(ZStream(WatchRequest())).runDrain.flip)
      keepAlive <- LeaseClient.managed[Any, Any](channel).use(_.transform(aborting).leaseKeepAlive(ZStream(LeaseKeepAliveRequest(1))).runDrain.flip)
    } yield (viaClient, watch, keepAlive)))
    assertEquals(Status.Code.ABORTED, viaClient.getCode)
    // For both bidirectional calls, the transformed client fails with INTERNAL rather than
    // ABORTED, and watchCalls stays unchanged.
    assertEquals(Status.Code.INTERNAL, watch.getCode)
    assertEquals(Status.Code.INTERNAL, keepAlive.getCode)
    assertEquals(before, watchCalls.get, "a transformed client's bidi call does not reach the server")
  }

  @Test def callOptionsReachTheCall(): Unit = {
    // An options effect that always fails; it shows which options a call actually uses.
    val cancelled = ZIO.fail(Status.CANCELLED.withDescription("options refused"))
    val (timedOut, mapped, stub, replaced, accessor) = run(served(all).use(channel => KVClient.managed[Any, Any](channel).use { kv =>
      for {
        // txn never answers, so the 200 ms deadline ends both this call and the next with
        // DEADLINE_EXCEEDED.
        timedOut <- KVClient.withTimeoutMillis(200).txn(TxnRequest()).either
        mapped <- KVClient.mapCallOptionsM(o => ZIO.succeed(o.withDeadlineAfter(200, MILLISECONDS))).txn(TxnRequest()).either
        // The stub's own options fail every call; withCallOptionsM drops them.
        stub <- kv.mapCallOptionsM(_ => cancelled).range(RangeRequest()).either
        replaced <- kv.mapCallOptionsM(_ => cancelled).withCallOptionsM(ZIO.succeed(CallOptions.DEFAULT)).range(RangeRequest()).either
        // Options given to live are replaced by the accessor's own.
        accessor <- KVClient.range(RangeRequest()).provideLayer(KVClient.live(channel, options = cancelled)).either
      } yield (timedOut, mapped, stub, replaced, accessor)
    }.provideCustomLayer(KVClient.live(channel))))

    assertEquals(Status.Code.DEADLINE_EXCEEDED, timedOut.left.toOption.get.getCode)
    assertEquals(Status.Code.DEADLINE_EXCEEDED, mapped.left.toOption.get.getCode)
    assertEquals(Status.Code.CANCELLED, stub.left.toOption.get.getCode)
    assertTrue(replaced.isRight, replaced.toString)
    assertTrue(accessor.isRight, accessor.toString)
  }
}
