package com.github.torbenia.reactiveconfig.etcd.gen.example

import com.github.torbenia.reactiveconfig.etcd.gen.rpc.{PutRequest, RangeRequest}
import com.github.torbenia.reactiveconfig.etcd.gen.rpc.ZioRpc.KVClient
import com.google.protobuf.ByteString
import io.grpc.ManagedChannelBuilder
import scalapb.zio_grpc.ZManagedChannel
import zio.{App, ExitCode, URIO, ZEnv}
import zio.console.putStrLn

/**
 * Opens a channel to etcd, puts one key through the KV client and ranges it back. The endpoint
 * comes from ETCD_ENDPOINT and defaults to localhost:2379.
 */
object KvExample extends App {
  val endpoint: String = sys.env.getOrElse("ETCD_ENDPOINT", "localhost:2379")
  val key: ByteString = ByteString.copyFromUtf8("example/greeting")

  val program = for {
    put <- KVClient.put(PutRequest(key = key, value = ByteString.copyFromUtf8("hello from the KV client")))
    _ <- putStrLn(s"put example/greeting at revision ${put.getHeader.revision}")
    got <- KVClient.range(RangeRequest(key = key))
    _ <- zio.ZIO.foreach_(got.kvs)(kv => putStrLn(s"range: ${kv.key.toStringUtf8} = ${kv.value.toStringUtf8} (version ${kv.version})"))
  } yield ()

  def run(args: List[String]): URIO[ZEnv, ExitCode] =
    program
      .provideCustomLayer(KVClient.live(ZManagedChannel(ManagedChannelBuilder.forTarget(endpoint).usePlaintext())))
      .exitCode
}
