/*
 * Declares ZIO interfaces and clients for five gRPC services: KV, Watch, Lease, Cluster and
 * Maintenance. Each service binds to the method descriptors held in its matching KVGrpc,
 * WatchGrpc, LeaseGrpc, ClusterGrpc or MaintenanceGrpc object. On the server side, each Z-trait
 * becomes a grpc-java ServerServiceDefinition through its GenericBindable, which registers one
 * ZServerCallHandler per method and passes each call's RequestContext through an env function. On
 * the client side, a ServiceStub wraps a ZChannel and, for each call, runs its headers effect,
 * then its call-options effect, then the matching ClientCalls function. The managed and live
 * methods package a stub as a Managed resource or a ZLayer, and the Accessors classes call a
 * client found in the ZIO environment with their own CallOptions. All five services repeat the
 * same shape, so a change to one pattern usually has to be made in each of them.
 */
package com.github.torbenia.reactiveconfig.etcd.gen.rpc

/**
 * Groups every service under one object, so a single import of ZioRpc._ brings in the server
 * traits, type aliases, accessors and clients together.
 */
object ZioRpc {
  import io.grpc.CallOptions
  import io.grpc.ServerServiceDefinition
  import io.grpc.Status
  import scalapb.zio_grpc.client.ClientCalls
  import scalapb.zio_grpc.server.ZServerCallHandler
  import scalapb.zio_grpc.{CallOptionsMethods, GenericBindable, RequestContext, SafeMetadata, TransformableService, ZChannel, ZGeneratedService, ZManagedChannel, ZTransform}
  import zio.{Has, Managed, ZIO}
  import zio.stream.{Stream, ZStream}

  /**
   * Server-side KV interface: each method takes one request message and returns an effect that
   * needs R with Context and fails with a gRPC Status. Both type parameters are contravariant, so
   * an implementation that needs less, such as ZKV[Any, Any], is accepted wherever ZKV[R,
   * Has[RequestContext]] is expected.
   */
  trait ZKV[-R, -Context] extends ZGeneratedService[R, Context, ZKV] {
    def range(request: RangeRequest): ZIO[R with Context, Status, RangeResponse]
    def put(request: PutRequest): ZIO[R with Context, Status, PutResponse]
    def deleteRange(request: DeleteRangeRequest): ZIO[R with Context, Status, DeleteRangeResponse]
    def txn(request: TxnRequest): ZIO[R with Context, Status, TxnResponse]
    def compact(request: CompactionRequest): ZIO[R with Context, Status, CompactionResponse]
  }
  /**
   * KV needs no environment and no per-call context, RKV[R] needs only R, and RCKV[R] also reads
   * the Has[RequestContext] that genericBindable can supply for each call.
   */
  type KV = ZKV[Any, Any]
  type RKV[R] = ZKV[R, Any]
  type RCKV[R] = ZKV[R, Has[RequestContext]]

  object ZKV {
    /**
     * Builds a new ZKV in which every method runs the original method's effect through f.effect,
     * so one ZTransform can change the required environment from R with Context to R1 with
     * Context1 for all five methods at once. Adding a method to ZKV means adding its forwarding
     * line here, because the anonymous class must implement every abstract method to compile.
     */
    implicit val transformableService: TransformableService[ZKV] = new TransformableService[ZKV] {
     def transform[R, Context, R1, Context1](self: ZKV[R, Context], f: ZTransform[R with Context, Status, R1 with Context1]): ZKV[R1, Context1] = new ZKV[R1, Context1] {
        def range(request: RangeRequest): ZIO[R1 with Context1, Status, RangeResponse] = f.effect(self.range(request))
        def put(request: PutRequest): ZIO[R1 with Context1, Status, PutResponse] = f.effect(self.put(request))
        def deleteRange(request: DeleteRangeRequest): ZIO[R1 with Context1, Status, DeleteRangeResponse] = f.effect(self.deleteRange(request))
        def txn(request: TxnRequest): ZIO[R1 with Context1, Status, TxnResponse] = f.effect(self.txn(request))
        def compact(request: CompactionRequest): ZIO[R1 with Context1, Status, CompactionResponse] = f.effect(self.compact(request))
      }
    }

    /**
     * Implicit conversion that gives any ZKV value the TransformableServiceOps helpers; those
     * helpers rely on the transformableService instance above.
     */
    implicit def ops[R, C](service: ZKV[R, C]): TransformableService.TransformableServiceOps[ZKV, R, C] = new TransformableService.TransformableServiceOps[ZKV, R, C](service)

    /**
     * Turns a ZKV implementation into a ServerServiceDefinition. The env function maps the
     * per-call Has[RequestContext] to the R with C the implementation needs. After
     * provideSome(env), each handler's effect needs only the RequestContext, which the handler
     * supplies for each call, plus the runtime's R.
     */
    implicit val genericBindable: GenericBindable[ZKV] = new GenericBindable[ZKV] {
      def bind[R, C](serviceImpl: ZKV[R, C], env: Has[RequestContext] => R with C): ZIO[R, Nothing, ServerServiceDefinition] =
        // Captures the current Runtime[R] so the handlers can run the implementation's effects
        // when grpc-java invokes them; this is why binding is itself an effect that requires R and
        // never fails.
        ZIO.runtime[R].map {
          runtime =>
            // Registers the five unary methods, each pairing a descriptor from KVGrpc with
            // unaryCallHandler. A method left out of this chain is not part of the built
            // definition, so its RPC is not served.
            ServerServiceDefinition.builder(KVGrpc.SERVICE)
             .addMethod(KVGrpc.METHOD_RANGE, ZServerCallHandler.unaryCallHandler(runtime, (t: RangeRequest) => serviceImpl.range(t).provideSome(env)))
             .addMethod(KVGrpc.METHOD_PUT, ZServerCallHandler.unaryCallHandler(runtime, (t: PutRequest) => serviceImpl.put(t).provideSome(env)))
             .addMethod(KVGrpc.METHOD_DELETE_RANGE, ZServerCallHandler.unaryCallHandler(runtime, (t: DeleteRangeRequest) => serviceImpl.deleteRange(t).provideSome(env)))
             .addMethod(KVGrpc.METHOD_TXN, ZServerCallHandler.unaryCallHandler(runtime, (t: TxnRequest) => serviceImpl.txn(t).provideSome(env)))
             .addMethod(KVGrpc.METHOD_COMPACT, ZServerCallHandler.unaryCallHandler(runtime, (t: CompactionRequest) => serviceImpl.compact(t).provideSome(env)))
            .build()
        }
    }
  }

  /**
   * Environment entry for a KV client that needs neither extra environment nor per-call context.
   */
  type KVClient = Has[KVClient.Service]

  /**
   * Call-site helpers that look up a KVClient.ZService[Any, Context] in the ZIO environment and
   * run one method on it. The zio.Tag on Context is required because the Has lookup is keyed by
   * the full service type. callOptions is an effect, so it runs again on each call and may itself
   * fail with a Status.
   */
  class KVAccessors[Context: zio.Tag](
      callOptions: ZIO[Any, Status, CallOptions]
  ) extends CallOptionsMethods[KVAccessors[Context]] {
    /**
     * Convenience constructor whose options effect simply yields CallOptions.DEFAULT.
     */
    def this() = this(ZIO.succeed(CallOptions.DEFAULT))
  
    /**
     * Uses accessM to fetch the client, then withCallOptionsM swaps the client's options effect
     * for this accessor's callOptions before sending the request. With a ServiceStub in the
     * environment, the options given to managed or live are therefore replaced, not combined. For
     * example, KVClient.range(req) runs with CallOptions.DEFAULT unless the accessor was first
     * changed through mapCallOptionsM.
     */
    def range(request: RangeRequest): ZIO[Has[KVClient.ZService[Any, Context]] with Context, Status, RangeResponse] =
      ZIO.accessM[Has[KVClient.ZService[Any, Context]] with Context](_.get.withCallOptionsM(callOptions).range(request))
    /**
     * The put, deleteRange, txn and compact accessors follow the same lookup-then-call path as
     * range; only the client method invoked differs.
     */
    def put(request: PutRequest): ZIO[Has[KVClient.ZService[Any, Context]] with Context, Status, PutResponse] =
      ZIO.accessM[Has[KVClient.ZService[Any, Context]] with Context](_.get.withCallOptionsM(callOptions).put(request))
    def deleteRange(request: DeleteRangeRequest): ZIO[Has[KVClient.ZService[Any, Context]] with Context, Status, DeleteRangeResponse] =
      ZIO.accessM[Has[KVClient.ZService[Any, Context]] with Context](_.get.withCallOptionsM(callOptions).deleteRange(request))
    def txn(request: TxnRequest): ZIO[Has[KVClient.ZService[Any, Context]] with Context, Status, TxnResponse] =
      ZIO.accessM[Has[KVClient.ZService[Any, Context]] with Context](_.get.withCallOptionsM(callOptions).txn(request))
    def compact(request: CompactionRequest): ZIO[Has[KVClient.ZService[Any, Context]] with Context, Status, CompactionResponse] =
      ZIO.accessM[Has[KVClient.ZService[Any, Context]] with Context](_.get.withCallOptionsM(callOptions).compact(request))
  
    /**
     * Returns a new accessor whose options effect runs the current one and then f. Chains
     * therefore apply left to right: mapCallOptionsM(f).mapCallOptionsM(g) yields
     * callOptions.flatMap(f).flatMap(g). CallOptionsMethods builds its option helpers, such as
     * deadlines, on this method.
     */
    def mapCallOptionsM(f: CallOptions => ZIO[Any, Status, CallOptions]) = new KVAccessors[Context](callOptions.flatMap(f))
  }

  /**
   * Extends the accessors with Context fixed to Any and default options, so KVClient.range(req)
   * and the other calls work directly. The object also holds the client interface, its transformer
   * and its constructors.
   */
  object KVClient extends KVAccessors[Any](ZIO.succeed(CallOptions.DEFAULT)) {
    /**
     * Client-side KV interface. Unlike ZKV its type parameters are invariant, and it adds two
     * methods. withMetadataM chooses the headers effect and thereby the Context type.
     * withCallOptionsM replaces the options effect.
     */
    trait ZService[R, Context] extends CallOptionsMethods[ZService[R, Context]] {
      def range(request: RangeRequest): ZIO[R with Context, Status, RangeResponse]
      def put(request: PutRequest): ZIO[R with Context, Status, PutResponse]
      def deleteRange(request: DeleteRangeRequest): ZIO[R with Context, Status, DeleteRangeResponse]
      def txn(request: TxnRequest): ZIO[R with Context, Status, TxnResponse]
      def compact(request: CompactionRequest): ZIO[R with Context, Status, CompactionResponse]
      def withMetadataM[C](headersEffect: ZIO[C, Status, SafeMetadata]): ZService[R, C]
      def withCallOptionsM(callOptions: ZIO[Any, Status, CallOptions]): ZService[R, Context]
    }
    /**
     * Client type that needs no environment or context, as stored in KVClient's Has entry.
     */
    type Service = ZService[Any, Any]
    type Accessors[Context] = KVAccessors[Context]

    /**
     * Wraps a client so that each unary call goes through f.effect, changing its environment type
     * the same way the server-side transformer does.
     */
    implicit val transformableService: TransformableService[ZService] = new TransformableService[ZService] {
      def transform[R, Context, R1, Context1](self: ZService[R, Context], f: ZTransform[R with Context, Status, R1 with Context1]): ZService[R1, Context1] = new ZService[R1, Context1] {
        def range(request: RangeRequest): ZIO[R1 with Context1, Status, RangeResponse] = f.effect(self.range(request))
        def put(request: PutRequest): ZIO[R1 with Context1, Status, PutResponse] = f.effect(self.put(request))
        def deleteRange(request: DeleteRangeRequest): ZIO[R1 with Context1, Status, DeleteRangeResponse] = f.effect(self.deleteRange(request))
        def txn(request: TxnRequest): ZIO[R1 with Context1, Status, TxnResponse] = f.effect(self.txn(request))
        def compact(request: CompactionRequest): ZIO[R1 with Context1, Status, CompactionResponse] = f.effect(self.compact(request))
        // Applies the change to the wrapped client and then wraps the result again with f. Without
        // this second wrap, changing options would silently drop the transformation.
        def mapCallOptionsM(cf: CallOptions => ZIO[Any, Status, CallOptions]): ZService[R1, Context1] = transform[R, Context, R1, Context1](self.mapCallOptionsM(cf), f)
        def withMetadataM[C](headersEffect: ZIO[C, Status, SafeMetadata]): ZService[R1, C] = ???
        // Like mapCallOptionsM, this re-applies the transformation after replacing the options, so
        // an accessor call on a transformed client still goes through f.
        def withCallOptionsM(callOptions: ZIO[Any, Status, CallOptions]): ZService[R1, Context1] = transform[R, Context, R1, Context1](self.withCallOptionsM(callOptions), f)
      }
    }

    /**
     * Implicit conversion that gives any client the TransformableServiceOps helpers, backed by the
     * client transformableService instance.
     */
    implicit def ops[R, C](service: ZService[R, C]): TransformableService.TransformableServiceOps[ZService, R, C] = new TransformableService.TransformableServiceOps[ZService, R, C](service)

    /**
     * Concrete client over a ZChannel. The options and headers effects are stored unevaluated, and
     * each method runs them anew for each call, so the default SafeMetadata.make produces fresh
     * metadata for every request. The option and header methods never change this stub; they
     * return a new stub that shares the same channel.
     */
    private[this] class ServiceStub[R, Context](channel: ZChannel[R], options: ZIO[Any, Status, CallOptions], headers: ZIO[Context, Status, SafeMetadata]) extends ZService[R, Context] {
      def range(request: RangeRequest): ZIO[R with Context, Status, RangeResponse] = {
        import KVGrpc.METHOD_RANGE
        // zip runs headers first and options second. If either fails with a Status, that failure
        // becomes the call's result and unaryCall is never reached. Inside the block, the pattern
        // variables shadow the fields, so headers and options there are the evaluated values.
        headers.zip(options).flatMap { case (headers, options) =>
          ClientCalls.unaryCall(channel, METHOD_RANGE, options, headers, request)
        }
      }

      /**
       * Same steps as range with the PUT descriptor; each method imports only its own descriptor,
       * which keeps the short names from clashing.
       */
      def put(request: PutRequest): ZIO[R with Context, Status, PutResponse] = {
        import KVGrpc.METHOD_PUT
        headers.zip(options).flatMap { case (headers, options) =>
          ClientCalls.unaryCall(channel, METHOD_PUT, options, headers, request)
        }
      }

      def deleteRange(request: DeleteRangeRequest): ZIO[R with Context, Status, DeleteRangeResponse] = {
        import KVGrpc.METHOD_DELETE_RANGE
        headers.zip(options).flatMap { case (headers, options) =>
          ClientCalls.unaryCall(channel, METHOD_DELETE_RANGE, options, headers, request)
        }
      }

      def txn(request: TxnRequest): ZIO[R with Context, Status, TxnResponse] = {
        import KVGrpc.METHOD_TXN
        headers.zip(options).flatMap { case (headers, options) =>
          ClientCalls.unaryCall(channel, METHOD_TXN, options, headers, request)
        }
      }

      def compact(request: CompactionRequest): ZIO[R with Context, Status, CompactionResponse] = {
        import KVGrpc.METHOD_COMPACT
        headers.zip(options).flatMap { case (headers, options) =>
          ClientCalls.unaryCall(channel, METHOD_COMPACT, options, headers, request)
        }
      }
      /**
       * Keeps the existing options effect and appends f, so earlier option changes survive;
       * withCallOptionsM below discards them instead.
       */
      def mapCallOptionsM(f: CallOptions => ZIO[Any, Status, CallOptions]): ZService[R, Context] = new ServiceStub(channel, options.flatMap(f), headers)
      /**
       * Replaces the headers effect entirely. The stub's Context becomes C because only the
       * headers effect reads the context.
       */
      override def withMetadataM[C](headersEffect: ZIO[C, Status, SafeMetadata]): ZService[R, C] = new ServiceStub(channel, options, headersEffect)
      /**
       * Replaces the options effect outright; this is the method the accessors call on every
       * request.
       */
      def withCallOptionsM(callOptions: ZIO[Any, Status, CallOptions]): ZService[R, Context] = new ServiceStub(channel, callOptions, headers)
    }

    /**
     * Creates the stub inside the channel's Managed scope, so the channel is released when that
     * scope closes; the stub adds no resource of its own. The default headers effect,
     * SafeMetadata.make, needs no environment, so it fits any Context.
     */
    def managed[R, Context](
      managedChannel: ZManagedChannel[R],
      options: ZIO[Any, Status, CallOptions] = ZIO.succeed(CallOptions.DEFAULT),
      headers: ZIO[Context, Status, SafeMetadata] = SafeMetadata.make): Managed[Throwable, ZService[R, Context]] = 
      // Each use of the Managed opens its own channel and builds a separate stub over it.
      managedChannel.map(new ServiceStub(_, options, headers))

    /**
     * Layer form of managed. fromFunctionManaged receives the layer input r and provides it to the
     * channel, so the resulting client needs no environment and is stored as Has[ZService[Any,
     * Context]], which is why Context needs a Tag. The channel opens when the layer is built and
     * closes when the layer is released.
     */
    def live[R, Context: zio.Tag](
      managedChannel: ZManagedChannel[R],
      options: ZIO[Any, Status, CallOptions] = ZIO.succeed(CallOptions.DEFAULT),
      headers: ZIO[Context, Status, SafeMetadata] = SafeMetadata.make): zio.ZLayer[R, Throwable, Has[ZService[Any, Context]]] =
      zio.ZLayer.fromFunctionManaged((r: R) => managed[Any, Context](managedChannel.map(_.provide(r)), options, headers))

  }

  /**
   * Server-side Watch interface with one bidirectional method: it receives the client's request
   * messages as a stream and returns a stream of responses. The incoming Stream needs no
   * environment, while the returned stream may need R with Context.
   */
  trait ZWatch[-R, -Context] extends ZGeneratedService[R, Context, ZWatch] {
    def watch(request: Stream[Status, WatchRequest]): ZStream[R with Context, Status, WatchResponse]
  }
  /**
   * Same alias scheme as KV: no requirements, environment only, or environment plus the per-call
   * RequestContext.
   */
  type Watch = ZWatch[Any, Any]
  type RWatch[R] = ZWatch[R, Any]
  type RCWatch[R] = ZWatch[R, Has[RequestContext]]

  object ZWatch {
    /**
     * Streaming methods go through f.stream instead of f.effect, so the transformation applies to
     * the whole response stream.
     */
    implicit val transformableService: TransformableService[ZWatch] = new TransformableService[ZWatch] {
     def transform[R, Context, R1, Context1](self: ZWatch[R, Context], f: ZTransform[R with Context, Status, R1 with Context1]): ZWatch[R1, Context1] = new ZWatch[R1, Context1] {
        def watch(request: Stream[Status, WatchRequest]): ZStream[R1 with Context1, Status, WatchResponse] = f.stream(self.watch(request))
      }
    }

    implicit def ops[R, C](service: ZWatch[R, C]): TransformableService.TransformableServiceOps[ZWatch, R, C] = new TransformableService.TransformableServiceOps[ZWatch, R, C](service)

    /**
     * Binds the single watch method with bidiCallHandler, which feeds incoming messages into the
     * request stream and sends each element of the returned stream back to the caller.
     */
    implicit val genericBindable: GenericBindable[ZWatch] = new GenericBindable[ZWatch] {
      def bind[R, C](serviceImpl: ZWatch[R, C], env: Has[RequestContext] => R with C): ZIO[R, Nothing, ServerServiceDefinition] =
        ZIO.runtime[R].map {
          runtime =>
            ServerServiceDefinition.builder(WatchGrpc.SERVICE)
             .addMethod(WatchGrpc.METHOD_WATCH, ZServerCallHandler.bidiCallHandler(runtime, (t: Stream[Status, WatchRequest]) => serviceImpl.watch(t).provideSome(env)))
            .build()
        }
    }
  }

  /**
   * Environment entry for a Watch client with no extra environment or context.
   */
  type WatchClient = Has[WatchClient.Service]

  /**
   * Same role as KVAccessors, for Watch. The watch method is generic in R0, the environment of the
   * caller's request stream. R0 is carried into the result type, so whoever runs the response
   * stream must also supply what the request stream needs.
   */
  class WatchAccessors[Context: zio.Tag](
      callOptions: ZIO[Any, Status, CallOptions]
  ) extends CallOptionsMethods[WatchAccessors[Context]] {
    def this() = this(ZIO.succeed(CallOptions.DEFAULT))
  
    def watch[R0](request: ZStream[R0, Status, WatchRequest]): ZStream[Has[WatchClient.ZService[Any, Context]] with Context with R0, Status, WatchResponse] =
      // accessStream defers looking up the client until the response stream runs. As with KV, the
      // client's options effect is replaced by this accessor's callOptions.
      ZStream.accessStream[Has[WatchClient.ZService[Any, Context]] with Context with R0](_.get.withCallOptionsM(callOptions).watch(request))
  
    /**
     * Chains f after the current options effect, exactly as KVAccessors.mapCallOptionsM does.
     */
    def mapCallOptionsM(f: CallOptions => ZIO[Any, Status, CallOptions]) = new WatchAccessors[Context](callOptions.flatMap(f))
  }

  /**
   * Watch counterpart of KVClient: directly callable accessors with Context Any and default
   * options, plus the client interface and constructors.
   */
  object WatchClient extends WatchAccessors[Any](ZIO.succeed(CallOptions.DEFAULT)) {
    /**
     * Client-side Watch interface. Here the request is a ZStream that may need its own environment
     * R0, unlike the environment-free Stream on the server side.
     */
    trait ZService[R, Context] extends CallOptionsMethods[ZService[R, Context]] {
      def watch[R0](request: ZStream[R0, Status, WatchRequest]): ZStream[R with Context with R0, Status, WatchResponse]
      def withMetadataM[C](headersEffect: ZIO[C, Status, SafeMetadata]): ZService[R, C]
      def withCallOptionsM(callOptions: ZIO[Any, Status, CallOptions]): ZService[R, Context]
    }
    type Service = ZService[Any, Any]
    type Accessors[Context] = WatchAccessors[Context]

    /**
     * Transformer for Watch clients; it differs from the KV one because watch is bidirectional.
     */
    implicit val transformableService: TransformableService[ZService] = new TransformableService[ZService] {
      def transform[R, Context, R1, Context1](self: ZService[R, Context], f: ZTransform[R with Context, Status, R1 with Context1]): ZService[R1, Context1] = new ZService[R1, Context1] {
        // Bidirectional calls are not passed through f: on a transformed client, watch returns a
        // stream that fails at once with Status.INTERNAL, and the wrapped client is never called.
        def watch[R0](request: ZStream[R0, Status, WatchRequest]): ZStream[R1 with Context1 with R0, Status, WatchResponse] = ZStream.fail(Status.INTERNAL.withDescription("Transforming client-side bidi calls is not supported"))
        // Option changes are still forwarded and re-wrapped, so the transformed client keeps
        // working for mapCallOptionsM and withCallOptionsM even though watch itself fails.
        def mapCallOptionsM(cf: CallOptions => ZIO[Any, Status, CallOptions]): ZService[R1, Context1] = transform[R, Context, R1, Context1](self.mapCallOptionsM(cf), f)
        def withMetadataM[C](headersEffect: ZIO[C, Status, SafeMetadata]): ZService[R1, C] = ???
        def withCallOptionsM(callOptions: ZIO[Any, Status, CallOptions]): ZService[R1, Context1] = transform[R, Context, R1, Context1](self.withCallOptionsM(callOptions), f)
      }
    }

    implicit def ops[R, C](service: ZService[R, C]): TransformableService.TransformableServiceOps[ZService, R, C] = new TransformableService.TransformableServiceOps[ZService, R, C](service)

    /**
     * Stream-based stub: headers and options are evaluated once per watch stream, not once per
     * message.
     */
    private[this] class ServiceStub[R, Context](channel: ZChannel[R], options: ZIO[Any, Status, CallOptions], headers: ZIO[Context, Status, SafeMetadata]) extends ZService[R, Context] {
      def watch[R0](request: ZStream[R0, Status, WatchRequest]): ZStream[R with Context with R0, Status, WatchResponse] = {
        import WatchGrpc.METHOD_WATCH
        // fromEffect lifts the headers and options effects into the stream, so they run when the
        // response stream starts. A failure there ends the stream with that Status before bidiCall
        // opens the call. The request stream, with its R0 requirement, is handed to bidiCall
        // unchanged.
        ZStream.fromEffect(headers.zip(options)).flatMap { case (headers, options) =>
          ClientCalls.bidiCall(channel, METHOD_WATCH, options, headers, request)
        }
      }

      /**
       * Appends f to the existing options effect, keeping any earlier option changes.
       */
      def mapCallOptionsM(f: CallOptions => ZIO[Any, Status, CallOptions]): ZService[R, Context] =
			  new ServiceStub(channel, options.flatMap(f), headers)
      // Swaps in a new headers effect and, with it, a new Context type C.
      override def withMetadataM[C](headersEffect: ZIO[C, Status,SafeMetadata]): ZService[R,C] =
			  new ServiceStub(channel, options, headersEffect)
      // Replaces the options effect outright; the Watch accessors call this on every request.
      def withCallOptionsM(callOptions: ZIO[Any, Status, CallOptions]): ZService[R, Context] =
			  new ServiceStub(channel, callOptions, headers)
    }

    /**
     * Same as KVClient.managed: the stub lives inside the channel's Managed scope and owns nothing
     * else.
     */
    def managed[R, Context](
      managedChannel: ZManagedChannel[R],
      options: ZIO[Any, Status, CallOptions] = ZIO.succeed(CallOptions.DEFAULT),
      headers: ZIO[Context, Status, SafeMetadata] = SafeMetadata.make): Managed[Throwable, ZService[R, Context]] = 
      managedChannel.map(new ServiceStub(_, options, headers))

    /**
     * Same as KVClient.live: r is provided to the channel, and the client is stored under
     * Has[ZService[Any, Context]].
     */
    def live[R, Context: zio.Tag](
      managedChannel: ZManagedChannel[R],
      options: ZIO[Any, Status, CallOptions] = ZIO.succeed(CallOptions.DEFAULT),
      headers: ZIO[Context, Status, SafeMetadata] = SafeMetadata.make): zio.ZLayer[R, Throwable, Has[ZService[Any, Context]]] =
      zio.ZLayer.fromFunctionManaged((r: R) => managed[Any, Context](managedChannel.map(_.provide(r)), options, headers))

  }

  /**
   * Server-side Lease interface with three unary methods and one bidirectional method,
   * leaseKeepAlive, whose requests and responses are both streams.
   */
  trait ZLease[-R, -Context] extends ZGeneratedService[R, Context, ZLease] {
    def leaseGrant(request: LeaseGrantRequest): ZIO[R with Context, Status, LeaseGrantResponse]
    def leaseRevoke(request: LeaseRevokeRequest): ZIO[R with Context, Status, LeaseRevokeResponse]
    def leaseKeepAlive(request: Stream[Status, LeaseKeepAliveRequest]): ZStream[R with Context, Status, LeaseKeepAliveResponse]
    def leaseTimeToLive(request: LeaseTimeToLiveRequest): ZIO[R with Context, Status, LeaseTimeToLiveResponse]
  }
  /**
   * Same alias scheme as KV and Watch.
   */
  type Lease = ZLease[Any, Any]
  type RLease[R] = ZLease[R, Any]
  type RCLease[R] = ZLease[R, Has[RequestContext]]

  object ZLease {
    /**
     * Unary methods go through f.effect, while the streaming leaseKeepAlive goes through f.stream.
     */
    implicit val transformableService: TransformableService[ZLease] = new TransformableService[ZLease] {
     def transform[R, Context, R1, Context1](self: ZLease[R, Context], f: ZTransform[R with Context, Status, R1 with Context1]): ZLease[R1, Context1] = new ZLease[R1, Context1] {
        def leaseGrant(request: LeaseGrantRequest): ZIO[R1 with Context1, Status, LeaseGrantResponse] = f.effect(self.leaseGrant(request))
        def leaseRevoke(request: LeaseRevokeRequest): ZIO[R1 with Context1, Status, LeaseRevokeResponse] = f.effect(self.leaseRevoke(request))
        def leaseKeepAlive(request: Stream[Status, LeaseKeepAliveRequest]): ZStream[R1 with Context1, Status, LeaseKeepAliveResponse] = f.stream(self.leaseKeepAlive(request))
        def leaseTimeToLive(request: LeaseTimeToLiveRequest): ZIO[R1 with Context1, Status, LeaseTimeToLiveResponse] = f.effect(self.leaseTimeToLive(request))
      }
    }

    implicit def ops[R, C](service: ZLease[R, C]): TransformableService.TransformableServiceOps[ZLease, R, C] = new TransformableService.TransformableServiceOps[ZLease, R, C](service)

    /**
     * Registers three unary handlers and one bidiCallHandler for leaseKeepAlive. Each handler's
     * lambda parameter type has to match the kind of call: a single request for unary calls, a
     * Stream for bidirectional ones.
     */
    implicit val genericBindable: GenericBindable[ZLease] = new GenericBindable[ZLease] {
      def bind[R, C](serviceImpl: ZLease[R, C], env: Has[RequestContext] => R with C): ZIO[R, Nothing, ServerServiceDefinition] =
        ZIO.runtime[R].map {
          runtime =>
            ServerServiceDefinition.builder(LeaseGrpc.SERVICE)
             .addMethod(LeaseGrpc.METHOD_LEASE_GRANT, ZServerCallHandler.unaryCallHandler(runtime, (t: LeaseGrantRequest) => serviceImpl.leaseGrant(t).provideSome(env)))
             .addMethod(LeaseGrpc.METHOD_LEASE_REVOKE, ZServerCallHandler.unaryCallHandler(runtime, (t: LeaseRevokeRequest) => serviceImpl.leaseRevoke(t).provideSome(env)))
             .addMethod(LeaseGrpc.METHOD_LEASE_KEEP_ALIVE, ZServerCallHandler.bidiCallHandler(runtime, (t: Stream[Status, LeaseKeepAliveRequest]) => serviceImpl.leaseKeepAlive(t).provideSome(env)))
             .addMethod(LeaseGrpc.METHOD_LEASE_TIME_TO_LIVE, ZServerCallHandler.unaryCallHandler(runtime, (t: LeaseTimeToLiveRequest) => serviceImpl.leaseTimeToLive(t).provideSome(env)))
            .build()
        }
    }
  }

  /**
   * Environment entry for a Lease client with no extra environment or context.
   */
  type LeaseClient = Has[LeaseClient.Service]

  /**
   * Lease accessors. The unary methods use accessM, while leaseKeepAlive uses accessStream and,
   * like watch, carries its request stream's environment R0 into the result.
   */
  class LeaseAccessors[Context: zio.Tag](
      callOptions: ZIO[Any, Status, CallOptions]
  ) extends CallOptionsMethods[LeaseAccessors[Context]] {
    def this() = this(ZIO.succeed(CallOptions.DEFAULT))
  
    def leaseGrant(request: LeaseGrantRequest): ZIO[Has[LeaseClient.ZService[Any, Context]] with Context, Status, LeaseGrantResponse] =
      ZIO.accessM[Has[LeaseClient.ZService[Any, Context]] with Context](_.get.withCallOptionsM(callOptions).leaseGrant(request))
    def leaseRevoke(request: LeaseRevokeRequest): ZIO[Has[LeaseClient.ZService[Any, Context]] with Context, Status, LeaseRevokeResponse] =
      ZIO.accessM[Has[LeaseClient.ZService[Any, Context]] with Context](_.get.withCallOptionsM(callOptions).leaseRevoke(request))
    /**
     * The client lookup and the options swap happen only when the returned stream is run.
     */
    def leaseKeepAlive[R0](request: ZStream[R0, Status, LeaseKeepAliveRequest]): ZStream[Has[LeaseClient.ZService[Any, Context]] with Context with R0, Status, LeaseKeepAliveResponse] =
      ZStream.accessStream[Has[LeaseClient.ZService[Any, Context]] with Context with R0](_.get.withCallOptionsM(callOptions).leaseKeepAlive(request))
    def leaseTimeToLive(request: LeaseTimeToLiveRequest): ZIO[Has[LeaseClient.ZService[Any, Context]] with Context, Status, LeaseTimeToLiveResponse] =
      ZIO.accessM[Has[LeaseClient.ZService[Any, Context]] with Context](_.get.withCallOptionsM(callOptions).leaseTimeToLive(request))
  
    /**
     * Chains f after the current options effect, as in the other accessor classes.
     */
    def mapCallOptionsM(f: CallOptions => ZIO[Any, Status, CallOptions]) = new LeaseAccessors[Context](callOptions.flatMap(f))
  }

  /**
   * Lease counterpart of KVClient, with directly callable accessors, the client interface and its
   * constructors.
   */
  object LeaseClient extends LeaseAccessors[Any](ZIO.succeed(CallOptions.DEFAULT)) {
    /**
     * Client-side Lease interface: unary methods return ZIO, and leaseKeepAlive takes and returns
     * ZStreams.
     */
    trait ZService[R, Context] extends CallOptionsMethods[ZService[R, Context]] {
      def leaseGrant(request: LeaseGrantRequest): ZIO[R with Context, Status, LeaseGrantResponse]
      def leaseRevoke(request: LeaseRevokeRequest): ZIO[R with Context, Status, LeaseRevokeResponse]
      def leaseKeepAlive[R0](request: ZStream[R0, Status, LeaseKeepAliveRequest]): ZStream[R with Context with R0, Status, LeaseKeepAliveResponse]
      def leaseTimeToLive(request: LeaseTimeToLiveRequest): ZIO[R with Context, Status, LeaseTimeToLiveResponse]
      def withMetadataM[C](headersEffect: ZIO[C, Status, SafeMetadata]): ZService[R, C]
      def withCallOptionsM(callOptions: ZIO[Any, Status, CallOptions]): ZService[R, Context]
    }
    type Service = ZService[Any, Any]
    type Accessors[Context] = LeaseAccessors[Context]

    /**
     * Transformer for Lease clients: unary methods are forwarded through f.effect.
     */
    implicit val transformableService: TransformableService[ZService] = new TransformableService[ZService] {
      def transform[R, Context, R1, Context1](self: ZService[R, Context], f: ZTransform[R with Context, Status, R1 with Context1]): ZService[R1, Context1] = new ZService[R1, Context1] {
        def leaseGrant(request: LeaseGrantRequest): ZIO[R1 with Context1, Status, LeaseGrantResponse] = f.effect(self.leaseGrant(request))
        def leaseRevoke(request: LeaseRevokeRequest): ZIO[R1 with Context1, Status, LeaseRevokeResponse] = f.effect(self.leaseRevoke(request))
        // As with watch, the bidirectional leaseKeepAlive is not forwarded: on a transformed
        // client it yields a stream that fails immediately with Status.INTERNAL.
        def leaseKeepAlive[R0](request: ZStream[R0, Status, LeaseKeepAliveRequest]): ZStream[R1 with Context1 with R0, Status, LeaseKeepAliveResponse] = ZStream.fail(Status.INTERNAL.withDescription("Transforming client-side bidi calls is not supported"))
        def leaseTimeToLive(request: LeaseTimeToLiveRequest): ZIO[R1 with Context1, Status, LeaseTimeToLiveResponse] = f.effect(self.leaseTimeToLive(request))
        // Re-wraps after changing options, so the unary methods stay transformed.
        def mapCallOptionsM(cf: CallOptions => ZIO[Any, Status, CallOptions]): ZService[R1, Context1] = transform[R, Context, R1, Context1](self.mapCallOptionsM(cf), f)
        def withMetadataM[C](headersEffect: ZIO[C, Status, SafeMetadata]): ZService[R1, C] = ???
        def withCallOptionsM(callOptions: ZIO[Any, Status, CallOptions]): ZService[R1, Context1] = transform[R, Context, R1, Context1](self.withCallOptionsM(callOptions), f)
      }
    }

    implicit def ops[R, C](service: ZService[R, C]): TransformableService.TransformableServiceOps[ZService, R, C] = new TransformableService.TransformableServiceOps[ZService, R, C](service)

    /**
     * Lease stub. The unary methods evaluate headers and options for each request, while
     * leaseKeepAlive evaluates them once when its stream starts.
     */
    private[this] class ServiceStub[R, Context](channel: ZChannel[R], options: ZIO[Any, Status, CallOptions], headers: ZIO[Context, Status, SafeMetadata]) extends ZService[R, Context] {
      def leaseGrant(request: LeaseGrantRequest): ZIO[R with Context, Status, LeaseGrantResponse] = {
        import LeaseGrpc.METHOD_LEASE_GRANT
        // A failing headers or options effect ends the call with that Status before leaseGrant
        // reaches the channel.
        headers.zip(options).flatMap { case (headers, options) =>
          ClientCalls.unaryCall(channel, METHOD_LEASE_GRANT, options, headers, request)
        }
      }

      def leaseRevoke(request: LeaseRevokeRequest): ZIO[R with Context, Status, LeaseRevokeResponse] = {
        import LeaseGrpc.METHOD_LEASE_REVOKE
        headers.zip(options).flatMap { case (headers, options) =>
          ClientCalls.unaryCall(channel, METHOD_LEASE_REVOKE, options, headers, request)
        }
      }

      def leaseKeepAlive[R0](request: ZStream[R0, Status, LeaseKeepAliveRequest]): ZStream[R with Context with R0, Status, LeaseKeepAliveResponse] = {
        import LeaseGrpc.METHOD_LEASE_KEEP_ALIVE
        // Opens a bidirectional call only after the headers and options effects succeed; the
        // caller's request stream, with its R0 environment, goes into bidiCall as is.
        ZStream.fromEffect(headers.zip(options)).flatMap { case (headers, options) =>
          ClientCalls.bidiCall(channel, METHOD_LEASE_KEEP_ALIVE, options, headers, request)
        }
      }

      def leaseTimeToLive(request: LeaseTimeToLiveRequest): ZIO[R with Context, Status, LeaseTimeToLiveResponse] = {
        import LeaseGrpc.METHOD_LEASE_TIME_TO_LIVE
        headers.zip(options).flatMap { case (headers, options) =>
          ClientCalls.unaryCall(channel, METHOD_LEASE_TIME_TO_LIVE, options, headers, request)
        }
      }

      /**
       * Appends f to the existing options effect.
       */
      def mapCallOptionsM(f: CallOptions => ZIO[Any, Status, CallOptions]): ZService[R, Context] =
			  new ServiceStub(channel, options.flatMap(f), headers)
      // Swaps in a new headers effect and, with it, a new Context type C.
      override def withMetadataM[C](headersEffect: ZIO[C, Status,SafeMetadata]): ZService[R,C] =
			  new ServiceStub(channel, options, headersEffect)
      // Replaces the options effect; this is what the Lease accessors call on every request.
      def withCallOptionsM(callOptions: ZIO[Any, Status, CallOptions]): ZService[R, Context] =
			  new ServiceStub(channel, callOptions, headers)
    }

    /**
     * Same as KVClient.managed, producing a Lease stub tied to the channel's scope.
     */
    def managed[R, Context](
      managedChannel: ZManagedChannel[R],
      options: ZIO[Any, Status, CallOptions] = ZIO.succeed(CallOptions.DEFAULT),
      headers: ZIO[Context, Status, SafeMetadata] = SafeMetadata.make): Managed[Throwable, ZService[R, Context]] = 
      managedChannel.map(new ServiceStub(_, options, headers))

    /**
     * Same as KVClient.live, storing the Lease client under Has[ZService[Any, Context]].
     */
    def live[R, Context: zio.Tag](
      managedChannel: ZManagedChannel[R],
      options: ZIO[Any, Status, CallOptions] = ZIO.succeed(CallOptions.DEFAULT),
      headers: ZIO[Context, Status, SafeMetadata] = SafeMetadata.make): zio.ZLayer[R, Throwable, Has[ZService[Any, Context]]] =
      zio.ZLayer.fromFunctionManaged((r: R) => managed[Any, Context](managedChannel.map(_.provide(r)), options, headers))

  }

  /**
   * Server-side Cluster interface with four unary methods; both its server and client sides follow
   * the KV pattern exactly.
   */
  trait ZCluster[-R, -Context] extends ZGeneratedService[R, Context, ZCluster] {
    def memberAdd(request: MemberAddRequest): ZIO[R with Context, Status, MemberAddResponse]
    def memberRemove(request: MemberRemoveRequest): ZIO[R with Context, Status, MemberRemoveResponse]
    def memberUpdate(request: MemberUpdateRequest): ZIO[R with Context, Status, MemberUpdateResponse]
    def memberList(request: MemberListRequest): ZIO[R with Context, Status, MemberListResponse]
  }
  /**
   * Same alias scheme as the other services.
   */
  type Cluster = ZCluster[Any, Any]
  type RCluster[R] = ZCluster[R, Any]
  type RCCluster[R] = ZCluster[R, Has[RequestContext]]

  object ZCluster {
    /**
     * Forwards each of the four unary methods through f.effect.
     */
    implicit val transformableService: TransformableService[ZCluster] = new TransformableService[ZCluster] {
     def transform[R, Context, R1, Context1](self: ZCluster[R, Context], f: ZTransform[R with Context, Status, R1 with Context1]): ZCluster[R1, Context1] = new ZCluster[R1, Context1] {
        def memberAdd(request: MemberAddRequest): ZIO[R1 with Context1, Status, MemberAddResponse] = f.effect(self.memberAdd(request))
        def memberRemove(request: MemberRemoveRequest): ZIO[R1 with Context1, Status, MemberRemoveResponse] = f.effect(self.memberRemove(request))
        def memberUpdate(request: MemberUpdateRequest): ZIO[R1 with Context1, Status, MemberUpdateResponse] = f.effect(self.memberUpdate(request))
        def memberList(request: MemberListRequest): ZIO[R1 with Context1, Status, MemberListResponse] = f.effect(self.memberList(request))
      }
    }

    implicit def ops[R, C](service: ZCluster[R, C]): TransformableService.TransformableServiceOps[ZCluster, R, C] = new TransformableService.TransformableServiceOps[ZCluster, R, C](service)

    /**
     * Binds the four Cluster methods with unaryCallHandler, providing env to each call exactly as
     * the KV binder does.
     */
    implicit val genericBindable: GenericBindable[ZCluster] = new GenericBindable[ZCluster] {
      def bind[R, C](serviceImpl: ZCluster[R, C], env: Has[RequestContext] => R with C): ZIO[R, Nothing, ServerServiceDefinition] =
        ZIO.runtime[R].map {
          runtime =>
            ServerServiceDefinition.builder(ClusterGrpc.SERVICE)
             .addMethod(ClusterGrpc.METHOD_MEMBER_ADD, ZServerCallHandler.unaryCallHandler(runtime, (t: MemberAddRequest) => serviceImpl.memberAdd(t).provideSome(env)))
             .addMethod(ClusterGrpc.METHOD_MEMBER_REMOVE, ZServerCallHandler.unaryCallHandler(runtime, (t: MemberRemoveRequest) => serviceImpl.memberRemove(t).provideSome(env)))
             .addMethod(ClusterGrpc.METHOD_MEMBER_UPDATE, ZServerCallHandler.unaryCallHandler(runtime, (t: MemberUpdateRequest) => serviceImpl.memberUpdate(t).provideSome(env)))
             .addMethod(ClusterGrpc.METHOD_MEMBER_LIST, ZServerCallHandler.unaryCallHandler(runtime, (t: MemberListRequest) => serviceImpl.memberList(t).provideSome(env)))
            .build()
        }
    }
  }

  /**
   * Environment entry for a Cluster client with no extra environment or context.
   */
  type ClusterClient = Has[ClusterClient.Service]

  /**
   * Cluster accessors: each method looks up the client with accessM, replaces its options with
   * callOptions, then makes the call.
   */
  class ClusterAccessors[Context: zio.Tag](
      callOptions: ZIO[Any, Status, CallOptions]
  ) extends CallOptionsMethods[ClusterAccessors[Context]] {
    def this() = this(ZIO.succeed(CallOptions.DEFAULT))
  
    def memberAdd(request: MemberAddRequest): ZIO[Has[ClusterClient.ZService[Any, Context]] with Context, Status, MemberAddResponse] =
      ZIO.accessM[Has[ClusterClient.ZService[Any, Context]] with Context](_.get.withCallOptionsM(callOptions).memberAdd(request))
    def memberRemove(request: MemberRemoveRequest): ZIO[Has[ClusterClient.ZService[Any, Context]] with Context, Status, MemberRemoveResponse] =
      ZIO.accessM[Has[ClusterClient.ZService[Any, Context]] with Context](_.get.withCallOptionsM(callOptions).memberRemove(request))
    def memberUpdate(request: MemberUpdateRequest): ZIO[Has[ClusterClient.ZService[Any, Context]] with Context, Status, MemberUpdateResponse] =
      ZIO.accessM[Has[ClusterClient.ZService[Any, Context]] with Context](_.get.withCallOptionsM(callOptions).memberUpdate(request))
    def memberList(request: MemberListRequest): ZIO[Has[ClusterClient.ZService[Any, Context]] with Context, Status, MemberListResponse] =
      ZIO.accessM[Has[ClusterClient.ZService[Any, Context]] with Context](_.get.withCallOptionsM(callOptions).memberList(request))
  
    /**
     * Chains f after the current options effect.
     */
    def mapCallOptionsM(f: CallOptions => ZIO[Any, Status, CallOptions]) = new ClusterAccessors[Context](callOptions.flatMap(f))
  }

  /**
   * Cluster counterpart of KVClient, with directly callable accessors, the client interface and
   * its constructors.
   */
  object ClusterClient extends ClusterAccessors[Any](ZIO.succeed(CallOptions.DEFAULT)) {
    /**
     * Client-side Cluster interface with the usual withMetadataM and withCallOptionsM methods for
     * changing headers and options.
     */
    trait ZService[R, Context] extends CallOptionsMethods[ZService[R, Context]] {
      def memberAdd(request: MemberAddRequest): ZIO[R with Context, Status, MemberAddResponse]
      def memberRemove(request: MemberRemoveRequest): ZIO[R with Context, Status, MemberRemoveResponse]
      def memberUpdate(request: MemberUpdateRequest): ZIO[R with Context, Status, MemberUpdateResponse]
      def memberList(request: MemberListRequest): ZIO[R with Context, Status, MemberListResponse]
      def withMetadataM[C](headersEffect: ZIO[C, Status, SafeMetadata]): ZService[R, C]
      def withCallOptionsM(callOptions: ZIO[Any, Status, CallOptions]): ZService[R, Context]
    }
    type Service = ZService[Any, Any]
    type Accessors[Context] = ClusterAccessors[Context]

    /**
     * Transformer for Cluster clients; all four methods are unary, so each one goes through
     * f.effect.
     */
    implicit val transformableService: TransformableService[ZService] = new TransformableService[ZService] {
      def transform[R, Context, R1, Context1](self: ZService[R, Context], f: ZTransform[R with Context, Status, R1 with Context1]): ZService[R1, Context1] = new ZService[R1, Context1] {
        def memberAdd(request: MemberAddRequest): ZIO[R1 with Context1, Status, MemberAddResponse] = f.effect(self.memberAdd(request))
        def memberRemove(request: MemberRemoveRequest): ZIO[R1 with Context1, Status, MemberRemoveResponse] = f.effect(self.memberRemove(request))
        def memberUpdate(request: MemberUpdateRequest): ZIO[R1 with Context1, Status, MemberUpdateResponse] = f.effect(self.memberUpdate(request))
        def memberList(request: MemberListRequest): ZIO[R1 with Context1, Status, MemberListResponse] = f.effect(self.memberList(request))
        // Re-wraps after changing options, so the transformation survives calls made through the
        // accessors.
        def mapCallOptionsM(cf: CallOptions => ZIO[Any, Status, CallOptions]): ZService[R1, Context1] = transform[R, Context, R1, Context1](self.mapCallOptionsM(cf), f)
        def withMetadataM[C](headersEffect: ZIO[C, Status, SafeMetadata]): ZService[R1, C] = ???
        def withCallOptionsM(callOptions: ZIO[Any, Status, CallOptions]): ZService[R1, Context1] = transform[R, Context, R1, Context1](self.withCallOptionsM(callOptions), f)
      }
    }

    implicit def ops[R, C](service: ZService[R, C]): TransformableService.TransformableServiceOps[ZService, R, C] = new TransformableService.TransformableServiceOps[ZService, R, C](service)

    /**
     * Cluster stub: every method evaluates the headers effect and then the options effect before
     * calling unaryCall with its own descriptor.
     */
    private[this] class ServiceStub[R, Context](channel: ZChannel[R], options: ZIO[Any, Status, CallOptions], headers: ZIO[Context, Status, SafeMetadata]) extends ZService[R, Context] {
      def memberAdd(request: MemberAddRequest): ZIO[R with Context, Status, MemberAddResponse] = {
        import ClusterGrpc.METHOD_MEMBER_ADD
        // Either effect failing with a Status ends the call before anything is sent on the
        // channel.
        headers.zip(options).flatMap { case (headers, options) =>
          ClientCalls.unaryCall(channel, METHOD_MEMBER_ADD, options, headers, request)
        }
      }

      def memberRemove(request: MemberRemoveRequest): ZIO[R with Context, Status, MemberRemoveResponse] = {
        import ClusterGrpc.METHOD_MEMBER_REMOVE
        headers.zip(options).flatMap { case (headers, options) =>
          ClientCalls.unaryCall(channel, METHOD_MEMBER_REMOVE, options, headers, request)
        }
      }

      def memberUpdate(request: MemberUpdateRequest): ZIO[R with Context, Status, MemberUpdateResponse] = {
        import ClusterGrpc.METHOD_MEMBER_UPDATE
        headers.zip(options).flatMap { case (headers, options) =>
          ClientCalls.unaryCall(channel, METHOD_MEMBER_UPDATE, options, headers, request)
        }
      }

      def memberList(request: MemberListRequest): ZIO[R with Context, Status, MemberListResponse] = {
        import ClusterGrpc.METHOD_MEMBER_LIST
        headers.zip(options).flatMap { case (headers, options) =>
          ClientCalls.unaryCall(channel, METHOD_MEMBER_LIST, options, headers, request)
        }
      }
      /**
       * Appends f to the existing options effect.
       */
      def mapCallOptionsM(f: CallOptions => ZIO[Any, Status, CallOptions]): ZService[R, Context] =
			  new ServiceStub(channel, options.flatMap(f), headers)
      // Swaps in a new headers effect and, with it, a new Context type C.
      override def withMetadataM[C](headersEffect: ZIO[C, Status,SafeMetadata]): ZService[R,C] =
			  new ServiceStub(channel, options, headersEffect)
      // Replaces the options effect; the Cluster accessors use this on every request.
      def withCallOptionsM(callOptions: ZIO[Any, Status, CallOptions]): ZService[R, Context] =
			  new ServiceStub(channel, callOptions, headers)
    }

    /**
     * Same as KVClient.managed, tying a Cluster stub to the channel's scope.
     */
    def managed[R, Context](
      managedChannel: ZManagedChannel[R],
      options: ZIO[Any, Status, CallOptions] = ZIO.succeed(CallOptions.DEFAULT),
      headers: ZIO[Context, Status, SafeMetadata] = SafeMetadata.make): Managed[Throwable, ZService[R, Context]] = 
      managedChannel.map(new ServiceStub(_, options, headers))

    /**
     * Same as KVClient.live for Cluster: r is provided to the channel, and Context needs a Tag for
     * the Has entry.
     */
    def live[R, Context: zio.Tag](
      managedChannel: ZManagedChannel[R],
      options: ZIO[Any, Status, CallOptions] = ZIO.succeed(CallOptions.DEFAULT),
      headers: ZIO[Context, Status, SafeMetadata] = SafeMetadata.make): zio.ZLayer[R, Throwable, Has[ZService[Any, Context]]] =
      zio.ZLayer.fromFunctionManaged((r: R) => managed[Any, Context](managedChannel.map(_.provide(r)), options, headers))

  }

  /**
   * Server-side Maintenance interface: four unary methods plus snapshot, which is
   * server-streaming, taking one request and returning a stream of SnapshotResponse.
   */
  trait ZMaintenance[-R, -Context] extends ZGeneratedService[R, Context, ZMaintenance] {
    def alarm(request: AlarmRequest): ZIO[R with Context, Status, AlarmResponse]
    def status(request: StatusRequest): ZIO[R with Context, Status, StatusResponse]
    def defragment(request: DefragmentRequest): ZIO[R with Context, Status, DefragmentResponse]
    def hash(request: HashRequest): ZIO[R with Context, Status, HashResponse]
    def snapshot(request: SnapshotRequest): ZStream[R with Context, Status, SnapshotResponse]
  }
  /**
   * Same alias scheme as the other services.
   */
  type Maintenance = ZMaintenance[Any, Any]
  type RMaintenance[R] = ZMaintenance[R, Any]
  type RCMaintenance[R] = ZMaintenance[R, Has[RequestContext]]

  object ZMaintenance {
    /**
     * Unary methods go through f.effect, and the server-streaming snapshot goes through f.stream.
     */
    implicit val transformableService: TransformableService[ZMaintenance] = new TransformableService[ZMaintenance] {
     def transform[R, Context, R1, Context1](self: ZMaintenance[R, Context], f: ZTransform[R with Context, Status, R1 with Context1]): ZMaintenance[R1, Context1] = new ZMaintenance[R1, Context1] {
        def alarm(request: AlarmRequest): ZIO[R1 with Context1, Status, AlarmResponse] = f.effect(self.alarm(request))
        def status(request: StatusRequest): ZIO[R1 with Context1, Status, StatusResponse] = f.effect(self.status(request))
        def defragment(request: DefragmentRequest): ZIO[R1 with Context1, Status, DefragmentResponse] = f.effect(self.defragment(request))
        def hash(request: HashRequest): ZIO[R1 with Context1, Status, HashResponse] = f.effect(self.hash(request))
        def snapshot(request: SnapshotRequest): ZStream[R1 with Context1, Status, SnapshotResponse] = f.stream(self.snapshot(request))
      }
    }

    implicit def ops[R, C](service: ZMaintenance[R, C]): TransformableService.TransformableServiceOps[ZMaintenance, R, C] = new TransformableService.TransformableServiceOps[ZMaintenance, R, C](service)

    /**
     * Binds four unary handlers and one serverStreamingCallHandler for snapshot, which sends each
     * element of the returned stream as a separate response message.
     */
    implicit val genericBindable: GenericBindable[ZMaintenance] = new GenericBindable[ZMaintenance] {
      def bind[R, C](serviceImpl: ZMaintenance[R, C], env: Has[RequestContext] => R with C): ZIO[R, Nothing, ServerServiceDefinition] =
        ZIO.runtime[R].map {
          runtime =>
            ServerServiceDefinition.builder(MaintenanceGrpc.SERVICE)
             .addMethod(MaintenanceGrpc.METHOD_ALARM, ZServerCallHandler.unaryCallHandler(runtime, (t: AlarmRequest) => serviceImpl.alarm(t).provideSome(env)))
             .addMethod(MaintenanceGrpc.METHOD_STATUS, ZServerCallHandler.unaryCallHandler(runtime, (t: StatusRequest) => serviceImpl.status(t).provideSome(env)))
             .addMethod(MaintenanceGrpc.METHOD_DEFRAGMENT, ZServerCallHandler.unaryCallHandler(runtime, (t: DefragmentRequest) => serviceImpl.defragment(t).provideSome(env)))
             .addMethod(MaintenanceGrpc.METHOD_HASH, ZServerCallHandler.unaryCallHandler(runtime, (t: HashRequest) => serviceImpl.hash(t).provideSome(env)))
             .addMethod(MaintenanceGrpc.METHOD_SNAPSHOT, ZServerCallHandler.serverStreamingCallHandler(runtime, (t: SnapshotRequest) => serviceImpl.snapshot(t).provideSome(env)))
            .build()
        }
    }
  }

  /**
   * Environment entry for a Maintenance client with no extra environment or context.
   */
  type MaintenanceClient = Has[MaintenanceClient.Service]

  /**
   * Maintenance accessors. snapshot uses accessStream but has no R0 parameter, because its request
   * is a single message rather than a stream.
   */
  class MaintenanceAccessors[Context: zio.Tag](
      callOptions: ZIO[Any, Status, CallOptions]
  ) extends CallOptionsMethods[MaintenanceAccessors[Context]] {
    def this() = this(ZIO.succeed(CallOptions.DEFAULT))
  
    def alarm(request: AlarmRequest): ZIO[Has[MaintenanceClient.ZService[Any, Context]] with Context, Status, AlarmResponse] =
      ZIO.accessM[Has[MaintenanceClient.ZService[Any, Context]] with Context](_.get.withCallOptionsM(callOptions).alarm(request))
    def status(request: StatusRequest): ZIO[Has[MaintenanceClient.ZService[Any, Context]] with Context, Status, StatusResponse] =
      ZIO.accessM[Has[MaintenanceClient.ZService[Any, Context]] with Context](_.get.withCallOptionsM(callOptions).status(request))
    def defragment(request: DefragmentRequest): ZIO[Has[MaintenanceClient.ZService[Any, Context]] with Context, Status, DefragmentResponse] =
      ZIO.accessM[Has[MaintenanceClient.ZService[Any, Context]] with Context](_.get.withCallOptionsM(callOptions).defragment(request))
    def hash(request: HashRequest): ZIO[Has[MaintenanceClient.ZService[Any, Context]] with Context, Status, HashResponse] =
      ZIO.accessM[Has[MaintenanceClient.ZService[Any, Context]] with Context](_.get.withCallOptionsM(callOptions).hash(request))
    /**
     * The client is fetched and its options replaced only when the snapshot stream is run.
     */
    def snapshot(request: SnapshotRequest): ZStream[Has[MaintenanceClient.ZService[Any, Context]] with Context, Status, SnapshotResponse] =
      ZStream.accessStream[Has[MaintenanceClient.ZService[Any, Context]] with Context](_.get.withCallOptionsM(callOptions).snapshot(request))
  
    /**
     * Chains f after the current options effect.
     */
    def mapCallOptionsM(f: CallOptions => ZIO[Any, Status, CallOptions]) = new MaintenanceAccessors[Context](callOptions.flatMap(f))
  }

  /**
   * Maintenance counterpart of KVClient, with directly callable accessors, the client interface
   * and its constructors.
   */
  object MaintenanceClient extends MaintenanceAccessors[Any](ZIO.succeed(CallOptions.DEFAULT)) {
    /**
     * Client-side Maintenance interface: unary methods return ZIO, and snapshot returns a ZStream
     * of responses.
     */
    trait ZService[R, Context] extends CallOptionsMethods[ZService[R, Context]] {
      def alarm(request: AlarmRequest): ZIO[R with Context, Status, AlarmResponse]
      def status(request: StatusRequest): ZIO[R with Context, Status, StatusResponse]
      def defragment(request: DefragmentRequest): ZIO[R with Context, Status, DefragmentResponse]
      def hash(request: HashRequest): ZIO[R with Context, Status, HashResponse]
      def snapshot(request: SnapshotRequest): ZStream[R with Context, Status, SnapshotResponse]
      def withMetadataM[C](headersEffect: ZIO[C, Status, SafeMetadata]): ZService[R, C]
      def withCallOptionsM(callOptions: ZIO[Any, Status, CallOptions]): ZService[R, Context]
    }
    type Service = ZService[Any, Any]
    type Accessors[Context] = MaintenanceAccessors[Context]

    /**
     * Transformer for Maintenance clients. Unlike the bidirectional methods of Watch and Lease,
     * every call here is forwarded through f.
     */
    implicit val transformableService: TransformableService[ZService] = new TransformableService[ZService] {
      def transform[R, Context, R1, Context1](self: ZService[R, Context], f: ZTransform[R with Context, Status, R1 with Context1]): ZService[R1, Context1] = new ZService[R1, Context1] {
        def alarm(request: AlarmRequest): ZIO[R1 with Context1, Status, AlarmResponse] = f.effect(self.alarm(request))
        def status(request: StatusRequest): ZIO[R1 with Context1, Status, StatusResponse] = f.effect(self.status(request))
        def defragment(request: DefragmentRequest): ZIO[R1 with Context1, Status, DefragmentResponse] = f.effect(self.defragment(request))
        def hash(request: HashRequest): ZIO[R1 with Context1, Status, HashResponse] = f.effect(self.hash(request))
        // Server-streaming calls pass through f.stream on the client side too; only bidirectional
        // client calls are rejected by the transformers in this object.
        def snapshot(request: SnapshotRequest): ZStream[R1 with Context1, Status, SnapshotResponse] = f.stream(self.snapshot(request))
        // Re-wraps after changing options so the transformation is kept.
        def mapCallOptionsM(cf: CallOptions => ZIO[Any, Status, CallOptions]): ZService[R1, Context1] = transform[R, Context, R1, Context1](self.mapCallOptionsM(cf), f)
        def withMetadataM[C](headersEffect: ZIO[C, Status, SafeMetadata]): ZService[R1, C] = ???
        def withCallOptionsM(callOptions: ZIO[Any, Status, CallOptions]): ZService[R1, Context1] = transform[R, Context, R1, Context1](self.withCallOptionsM(callOptions), f)
      }
    }

    implicit def ops[R, C](service: ZService[R, C]): TransformableService.TransformableServiceOps[ZService, R, C] = new TransformableService.TransformableServiceOps[ZService, R, C](service)

    /**
     * Maintenance stub: the unary methods evaluate headers and options for each request, and
     * snapshot evaluates them once per stream.
     */
    private[this] class ServiceStub[R, Context](channel: ZChannel[R], options: ZIO[Any, Status, CallOptions], headers: ZIO[Context, Status, SafeMetadata]) extends ZService[R, Context] {
      def alarm(request: AlarmRequest): ZIO[R with Context, Status, AlarmResponse] = {
        import MaintenanceGrpc.METHOD_ALARM
        // A failing headers or options effect ends the alarm call with that Status before anything
        // is sent.
        headers.zip(options).flatMap { case (headers, options) =>
          ClientCalls.unaryCall(channel, METHOD_ALARM, options, headers, request)
        }
      }

      def status(request: StatusRequest): ZIO[R with Context, Status, StatusResponse] = {
        import MaintenanceGrpc.METHOD_STATUS
        headers.zip(options).flatMap { case (headers, options) =>
          ClientCalls.unaryCall(channel, METHOD_STATUS, options, headers, request)
        }
      }

      def defragment(request: DefragmentRequest): ZIO[R with Context, Status, DefragmentResponse] = {
        import MaintenanceGrpc.METHOD_DEFRAGMENT
        headers.zip(options).flatMap { case (headers, options) =>
          ClientCalls.unaryCall(channel, METHOD_DEFRAGMENT, options, headers, request)
        }
      }

      def hash(request: HashRequest): ZIO[R with Context, Status, HashResponse] = {
        import MaintenanceGrpc.METHOD_HASH
        headers.zip(options).flatMap { case (headers, options) =>
          ClientCalls.unaryCall(channel, METHOD_HASH, options, headers, request)
        }
      }

      def snapshot(request: SnapshotRequest): ZStream[R with Context, Status, SnapshotResponse] = {
        import MaintenanceGrpc.METHOD_SNAPSHOT
        // fromEffect runs the headers and options effects when the stream starts;
        // serverStreamingCall then sends the single request and emits each response message as a
        // stream element.
        ZStream.fromEffect(headers.zip(options)).flatMap { case (headers, options) =>
          ClientCalls.serverStreamingCall(channel, METHOD_SNAPSHOT, options, headers, request)
        }
      }
      /**
       * Appends f to the existing options effect.
       */
      def mapCallOptionsM(f: CallOptions => ZIO[Any, Status, CallOptions]): ZService[R, Context] =
			  new ServiceStub(channel, options.flatMap(f), headers)
      // Swaps in a new headers effect and, with it, a new Context type C.
      override def withMetadataM[C](headersEffect: ZIO[C, Status,SafeMetadata]): ZService[R,C] =
			  new ServiceStub(channel, options, headersEffect)
      // Replaces the options effect; the Maintenance accessors call this before every request.
      def withCallOptionsM(callOptions: ZIO[Any, Status, CallOptions]): ZService[R, Context] =
			  new ServiceStub(channel, callOptions, headers)
    }

    /**
     * Same as KVClient.managed, tying a Maintenance stub to the channel's scope.
     */
    def managed[R, Context](
      managedChannel: ZManagedChannel[R],
      options: ZIO[Any, Status, CallOptions] = ZIO.succeed(CallOptions.DEFAULT),
      headers: ZIO[Context, Status, SafeMetadata] = SafeMetadata.make): Managed[Throwable, ZService[R, Context]] = 
      managedChannel.map(new ServiceStub(_, options, headers))

    /**
     * Same as KVClient.live for Maintenance: the channel's R is provided from the layer input, and
     * the client is stored under Has[ZService[Any, Context]].
     */
    def live[R, Context: zio.Tag](
      managedChannel: ZManagedChannel[R],
      options: ZIO[Any, Status, CallOptions] = ZIO.succeed(CallOptions.DEFAULT),
      headers: ZIO[Context, Status, SafeMetadata] = SafeMetadata.make): zio.ZLayer[R, Throwable, Has[ZService[Any, Context]]] =
      zio.ZLayer.fromFunctionManaged((r: R) => managed[Any, Context](managedChannel.map(_.provide(r)), options, headers))

  }

}
