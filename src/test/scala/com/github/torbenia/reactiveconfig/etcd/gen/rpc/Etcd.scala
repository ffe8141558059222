package com.github.torbenia.reactiveconfig.etcd.gen.rpc

import com.google.protobuf.ByteString
import io.grpc.{ManagedChannelBuilder, Status}
import scalapb.zio_grpc.{ZManagedChannel, ZChannel}
import zio.{Managed, Runtime, ZEnv, ZIO}
import zio.duration._

/** What the tests share: where etcd is (ETCD_ENDPOINT, default localhost:2379) and how effects run. */
object Etcd {
  val endpoint: String = sys.env.getOrElse("ETCD_ENDPOINT", "localhost:2379")

  def channel: Managed[Throwable, ZChannel[Any]] = ZManagedChannel(ManagedChannelBuilder.forTarget(endpoint).usePlaintext())

  /** Runs an effect, failing the test if it fails or takes more than 30 seconds. */
  def run[E, A](effect: ZIO[ZEnv, E, A]): A =
    Runtime.default.unsafeRun(effect.timeoutFail[Any](new AssertionError("timed out"))(30.seconds).mapError {
      case s: Status => s.asRuntimeException()
      case e => e
    })

  /** Runs an effect that must fail with a Status, and returns that Status. */
  def failure[A](effect: ZIO[ZEnv, Any, A]): Status =
    run(effect.flip.flatMap {
      case s: Status => ZIO.succeed(s)
      case other => ZIO.fail(new AssertionError(s"expected a failing Status, got $other"))
    })

  def bytes(s: String): ByteString = ByteString.copyFromUtf8(s)

  /** A key prefix of the test's own, so tests don't see each other's keys. */
  def prefix(name: String): String = s"test/$name/${System.nanoTime}/"

  /** The range end that covers every key starting with prefix. */
  def prefixEnd(prefix: String): ByteString = {
    val b = prefix.getBytes("UTF-8")
    b(b.length - 1) = (b(b.length - 1) + 1).toByte
    ByteString.copyFrom(b)
  }
}
