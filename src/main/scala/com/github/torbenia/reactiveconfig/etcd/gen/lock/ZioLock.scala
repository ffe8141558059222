/*
 * Binds the lock service's two unary gRPC calls, lock and unlock, to ZIO effects on both the
 * server and the client side, with every failure typed as io.grpc.Status. On the server side a
 * ZLock implementation is turned by genericBindable into a ServerServiceDefinition that routes
 * LockGrpc.METHOD_LOCK and METHOD_UNLOCK to it. On the client side
 * LockClientWithMetadata.ServiceStub makes the real calls over a ZChannel: before each request it
 * runs a headers effect and a call-options effect, and it returns a ResponseContext.
 * LockClient.ServiceStub wraps that client and keeps only the response message. Both clients are
 * built from a ZManagedChannel through scoped or live, the accessor objects fetch a client from
 * the ZIO environment, and the transform instances re-target any service to another context by
 * passing each call's effect through a ZTransform.
 */
package com.github.torbenia.reactiveconfig.etcd.gen.lock

object ZioLock {
  /**
   * The Context parameter is contravariant, so a ZLock[Any] can be passed wherever a
   * ZLock[RequestContext] is needed, such as genericBindable.bind.
   */
  trait ZLock[-Context] extends scalapb.zio_grpc.ZGeneratedService[Context, ZLock] { self =>
    def lock(request: com.github.torbenia.reactiveconfig.etcd.gen.lock.LockRequest): zio.ZIO[Context, io.grpc.Status, com.github.torbenia.reactiveconfig.etcd.gen.lock.LockResponse]
    def unlock(request: com.github.torbenia.reactiveconfig.etcd.gen.lock.UnlockRequest): zio.ZIO[Context, io.grpc.Status, com.github.torbenia.reactiveconfig.etcd.gen.lock.UnlockResponse]
  }
  /**
   * Lock needs nothing from its environment, while RCLock's methods require the per-call
   * RequestContext.
   */
  type Lock = ZLock[Any]
  type RCLock = ZLock[scalapb.zio_grpc.RequestContext]

  object ZLock {
    /**
     * Each method's effect is wrapped in f.effect, so a service that needs Context becomes one
     * that needs Context1 while keeping the Status error type.
     */
    implicit val transformableService: scalapb.zio_grpc.TransformableService[ZLock] = new scalapb.zio_grpc.TransformableService[ZLock] {
      def transform[Context, Context1](self: ZLock[Context], f: scalapb.zio_grpc.ZTransform[Context, io.grpc.Status, Context1]): ZLock[Context1] = new ZLock[Context1] {
        def lock(request: com.github.torbenia.reactiveconfig.etcd.gen.lock.LockRequest): zio.ZIO[Context1, io.grpc.Status, com.github.torbenia.reactiveconfig.etcd.gen.lock.LockResponse] = f.effect(self.lock(request))
        def unlock(request: com.github.torbenia.reactiveconfig.etcd.gen.lock.UnlockRequest): zio.ZIO[Context1, io.grpc.Status, com.github.torbenia.reactiveconfig.etcd.gen.lock.UnlockResponse] = f.effect(self.unlock(request))
      }
    }
    
    /**
     * This implicit conversion gives any ZLock the TransformableServiceOps methods, which are
     * backed by the transformableService instance above.
     */
    implicit def ops[C](service: ZLock[C]): scalapb.zio_grpc.TransformableService.TransformableServiceOps[ZLock, C] = new scalapb.zio_grpc.TransformableService.TransformableServiceOps[ZLock, C](service)
    
    implicit val genericBindable: scalapb.zio_grpc.GenericBindable[ZLock] = new scalapb.zio_grpc.GenericBindable[ZLock] {
      // The current runtime is fetched first because unaryCallHandler uses it to run the service's
      // effects for incoming calls; the definition gets one handler per method, and every bind
      // builds a fresh definition.
      def bind(serviceImpl: ZLock[scalapb.zio_grpc.RequestContext]): zio.UIO[io.grpc.ServerServiceDefinition] = 
        for {
          runtime <- zio.ZIO.runtime[Any]
        } yield io.grpc.ServerServiceDefinition.builder(LockGrpc.SERVICE)
        .addMethod(
          LockGrpc.METHOD_LOCK,
          scalapb.zio_grpc.server.ZServerCallHandler.unaryCallHandler(runtime, serviceImpl.lock(_))
        )
        .addMethod(
          LockGrpc.METHOD_UNLOCK,
          scalapb.zio_grpc.server.ZServerCallHandler.unaryCallHandler(runtime, serviceImpl.unlock(_))
        )
        .build()
    }
  }
  
  type LockClient = LockClient.Service
  
  /**
   * Before each call the accessor applies its callOptions effect to the client found in the
   * environment through withCallOptionsZIO. That replaces the options the client was built with,
   * so the no-argument accessors send CallOptions.DEFAULT even when scoped or live was given other
   * options.
   */
  class LockAccessors[Context: zio.Tag](callOptions: zio.IO[io.grpc.Status, io.grpc.CallOptions]) extends scalapb.zio_grpc.CallOptionsMethods[LockAccessors[Context]] {
    /**
     * With no argument, the accessor starts from CallOptions.DEFAULT.
     */
    def this() = this(zio.ZIO.succeed(io.grpc.CallOptions.DEFAULT))
    def lock(request: com.github.torbenia.reactiveconfig.etcd.gen.lock.LockRequest): zio.ZIO[LockClient.ZService[Context] with Context, io.grpc.Status, com.github.torbenia.reactiveconfig.etcd.gen.lock.LockResponse] =
      // serviceWithZIO takes the client from the environment, and the result still requires
      // Context because the client's own calls need it.
      zio.ZIO.serviceWithZIO[LockClient.ZService[Context]](_.withCallOptionsZIO(callOptions).lock(request))
    def unlock(request: com.github.torbenia.reactiveconfig.etcd.gen.lock.UnlockRequest): zio.ZIO[LockClient.ZService[Context] with Context, io.grpc.Status, com.github.torbenia.reactiveconfig.etcd.gen.lock.UnlockResponse] =
      zio.ZIO.serviceWithZIO[LockClient.ZService[Context]](_.withCallOptionsZIO(callOptions).unlock(request))
    /**
     * f runs after the current options effect, so successive mappings compose in order: mapping
     * with f and then g yields callOptions.flatMap(f).flatMap(g). A failing f fails the call with
     * its Status.
     */
    def mapCallOptionsZIO(f: io.grpc.CallOptions => zio.IO[io.grpc.Status, io.grpc.CallOptions]): LockAccessors[Context] = new LockAccessors[Context](callOptions.flatMap(f))
  }
  
  /**
   * Because this object is itself an accessor with default options, LockClient.lock(request) works
   * directly whenever a LockClient.ZService[Any] is in the environment.
   */
  object LockClient extends LockAccessors[Any](zio.ZIO.succeed(io.grpc.CallOptions.DEFAULT)) {
    trait ZService[Context] extends scalapb.zio_grpc.CallOptionsMethods[ZService[Context]] { self =>
      def lock(request: com.github.torbenia.reactiveconfig.etcd.gen.lock.LockRequest): zio.ZIO[Context, io.grpc.Status, com.github.torbenia.reactiveconfig.etcd.gen.lock.LockResponse]
      def unlock(request: com.github.torbenia.reactiveconfig.etcd.gen.lock.UnlockRequest): zio.ZIO[Context, io.grpc.Status, com.github.torbenia.reactiveconfig.etcd.gen.lock.UnlockResponse]
      /**
       * Returns the underlying client, which exposes response metadata along with the message.
       */
      def withMetadata: LockClientWithMetadata.ZService[Context]
      def withMetadataZIO(headersEffect: zio.IO[io.grpc.Status, scalapb.zio_grpc.SafeMetadata]): ZService[Context]
      def withCallOptionsZIO(callOptions: zio.IO[io.grpc.Status, io.grpc.CallOptions]): ZService[Context]
    }
    
    type Service = ZService[Any]
    
    type Accessors[Context] = LockAccessors[Context]
    
    /**
     * The builder methods apply transform again to their result, so a transformed client stays
     * transformed after its options or headers change. withMetadata transforms the inner client
     * with the same f.
     */
    implicit val transformableService: scalapb.zio_grpc.TransformableService[ZService] = new scalapb.zio_grpc.TransformableService[ZService] {
      def transform[Context, Context1](self: ZService[Context], f: scalapb.zio_grpc.ZTransform[Context, io.grpc.Status, Context1]): ZService[Context1] =
        new ZService[Context1] {
          def lock(request: com.github.torbenia.reactiveconfig.etcd.gen.lock.LockRequest): zio.ZIO[Context1, io.grpc.Status, com.github.torbenia.reactiveconfig.etcd.gen.lock.LockResponse] = f.effect(self.lock(request))
          def unlock(request: com.github.torbenia.reactiveconfig.etcd.gen.lock.UnlockRequest): zio.ZIO[Context1, io.grpc.Status, com.github.torbenia.reactiveconfig.etcd.gen.lock.UnlockResponse] = f.effect(self.unlock(request))
          def withMetadata: LockClientWithMetadata.ZService[Context1] = self.withMetadata.transform(f)
          def mapCallOptionsZIO(cf: io.grpc.CallOptions => zio.IO[io.grpc.Status, io.grpc.CallOptions]): ZService[Context1] = transform(self.mapCallOptionsZIO(cf), f)
          def withMetadataZIO(headersEffect: zio.IO[io.grpc.Status, scalapb.zio_grpc.SafeMetadata]): ZService[Context1] = transform(self.withMetadataZIO(headersEffect), f)
          def withCallOptionsZIO(callOptions: zio.IO[io.grpc.Status, io.grpc.CallOptions]): ZService[Context1] = transform(self.withCallOptionsZIO(callOptions), f)
        }
      }
    
    implicit def ops[C](service: ZService[C]): scalapb.zio_grpc.TransformableService.TransformableServiceOps[ZService, C] = new scalapb.zio_grpc.TransformableService.TransformableServiceOps[ZService, C](service)
    
    /**
     * The stub holds only the metadata client. Both calls delegate to it and keep just _.response,
     * which drops the response metadata. Each builder method wraps the new underlying client in a
     * new stub and leaves the current stub unchanged.
     */
    private[this] class ServiceStub[Context](
      underlying: LockClientWithMetadata.ZService[Context]
    ) extends ZService[Context] {
      def lock(request: com.github.torbenia.reactiveconfig.etcd.gen.lock.LockRequest): zio.ZIO[Context, io.grpc.Status, com.github.torbenia.reactiveconfig.etcd.gen.lock.LockResponse] =
      underlying.lock(request).map(_.response)
      def unlock(request: com.github.torbenia.reactiveconfig.etcd.gen.lock.UnlockRequest): zio.ZIO[Context, io.grpc.Status, com.github.torbenia.reactiveconfig.etcd.gen.lock.UnlockResponse] =
      underlying.unlock(request).map(_.response)
      def withMetadata: LockClientWithMetadata.ZService[Context] = underlying
      def mapCallOptionsZIO(f: io.grpc.CallOptions => zio.IO[io.grpc.Status, io.grpc.CallOptions]): ZService[Context] = new ServiceStub(underlying.mapCallOptionsZIO(f))
      override def withMetadataZIO(headersEffect: zio.IO[io.grpc.Status, scalapb.zio_grpc.SafeMetadata]): ZService[Context] = new ServiceStub(underlying.withMetadataZIO(headersEffect))
      def withCallOptionsZIO(callOptions: zio.IO[io.grpc.Status, io.grpc.CallOptions]): ZService[Context] = new ServiceStub(underlying.withCallOptionsZIO(callOptions))
    }
    
    def scoped[Context](
      managedChannel: scalapb.zio_grpc.ZManagedChannel,
      options: zio.IO[io.grpc.Status, io.grpc.CallOptions] = zio.ZIO.succeed(io.grpc.CallOptions.DEFAULT),
      headers: zio.ZIO[Context, io.grpc.Status, scalapb.zio_grpc.SafeMetadata] = scalapb.zio_grpc.SafeMetadata.make
    ): zio.ZIO[zio.Scope, Throwable, ZService[Context]] = for {
      // The metadata client is built in the caller's Scope, so the channel's lifetime is tied to
      // that Scope.
      client <- LockClientWithMetadata.scoped[Context](managedChannel, options, headers)
    } yield new ServiceStub(client)
    
    def live[Context: zio.Tag](
      managedChannel: scalapb.zio_grpc.ZManagedChannel,
      options: zio.IO[io.grpc.Status, io.grpc.CallOptions] = zio.ZIO.succeed(io.grpc.CallOptions.DEFAULT),
      headers: zio.ZIO[Context, io.grpc.Status, scalapb.zio_grpc.SafeMetadata] = scalapb.zio_grpc.SafeMetadata.make
    ): zio.ZLayer[Any, Throwable, ZService[Context]] =
      // The layer reuses the metadata client's layer and re-wraps the client it provides in a
      // ServiceStub, so both clients share one channel and one lifetime.
      LockClientWithMetadata.live[Context](managedChannel, options, headers).map(clientEnv => zio.ZEnvironment(new ServiceStub(clientEnv.get)))
  }
  
  type LockClientWithMetadata = LockClientWithMetadata.Service
  
  /**
   * This class mirrors LockAccessors, but its calls return the full ResponseContext instead of the
   * bare response.
   */
  class LockWithMetadataAccessors[Context: zio.Tag](callOptions: zio.IO[io.grpc.Status, io.grpc.CallOptions]) extends scalapb.zio_grpc.CallOptionsMethods[LockWithMetadataAccessors[Context]] {
    def this() = this(zio.ZIO.succeed(io.grpc.CallOptions.DEFAULT))
    def lock(request: com.github.torbenia.reactiveconfig.etcd.gen.lock.LockRequest): zio.ZIO[LockClientWithMetadata.ZService[Context] with Context, io.grpc.Status, scalapb.zio_grpc.ResponseContext[com.github.torbenia.reactiveconfig.etcd.gen.lock.LockResponse]] =
      zio.ZIO.serviceWithZIO[LockClientWithMetadata.ZService[Context]](_.withCallOptionsZIO(callOptions).lock(request))
    def unlock(request: com.github.torbenia.reactiveconfig.etcd.gen.lock.UnlockRequest): zio.ZIO[LockClientWithMetadata.ZService[Context] with Context, io.grpc.Status, scalapb.zio_grpc.ResponseContext[com.github.torbenia.reactiveconfig.etcd.gen.lock.UnlockResponse]] =
      zio.ZIO.serviceWithZIO[LockClientWithMetadata.ZService[Context]](_.withCallOptionsZIO(callOptions).unlock(request))
    def mapCallOptionsZIO(f: io.grpc.CallOptions => zio.IO[io.grpc.Status, io.grpc.CallOptions]): LockWithMetadataAccessors[Context] = new LockWithMetadataAccessors[Context](callOptions.flatMap(f))
  }
  
  object LockClientWithMetadata extends LockWithMetadataAccessors[Any](zio.ZIO.succeed(io.grpc.CallOptions.DEFAULT)) {
    trait ZService[Context] extends scalapb.zio_grpc.CallOptionsMethods[ZService[Context]] { self =>
      def lock(request: com.github.torbenia.reactiveconfig.etcd.gen.lock.LockRequest): zio.ZIO[Context, io.grpc.Status, scalapb.zio_grpc.ResponseContext[com.github.torbenia.reactiveconfig.etcd.gen.lock.LockResponse]]
      def unlock(request: com.github.torbenia.reactiveconfig.etcd.gen.lock.UnlockRequest): zio.ZIO[Context, io.grpc.Status, scalapb.zio_grpc.ResponseContext[com.github.torbenia.reactiveconfig.etcd.gen.lock.UnlockResponse]]
      def withMetadataZIO(headersEffect: zio.IO[io.grpc.Status, scalapb.zio_grpc.SafeMetadata]): ZService[Context]
      def withCallOptionsZIO(callOptions: zio.IO[io.grpc.Status, io.grpc.CallOptions]): ZService[Context]
    }
    
    type Service = ZService[Any]
    
    type Accessors[Context] = LockAccessors[Context]
    
    /**
     * This follows the same pattern as the LockClient transform, except that this trait has no
     * withMetadata to carry the transform through.
     */
    implicit val transformableService: scalapb.zio_grpc.TransformableService[ZService] = new scalapb.zio_grpc.TransformableService[ZService] {
      def transform[Context, Context1](self: ZService[Context], f: scalapb.zio_grpc.ZTransform[Context, io.grpc.Status, Context1]): ZService[Context1] =
        new ZService[Context1] {
          def lock(request: com.github.torbenia.reactiveconfig.etcd.gen.lock.LockRequest): zio.ZIO[Context1, io.grpc.Status, scalapb.zio_grpc.ResponseContext[com.github.torbenia.reactiveconfig.etcd.gen.lock.LockResponse]] = f.effect(self.lock(request))
          def unlock(request: com.github.torbenia.reactiveconfig.etcd.gen.lock.UnlockRequest): zio.ZIO[Context1, io.grpc.Status, scalapb.zio_grpc.ResponseContext[com.github.torbenia.reactiveconfig.etcd.gen.lock.UnlockResponse]] = f.effect(self.unlock(request))
          def mapCallOptionsZIO(cf: io.grpc.CallOptions => zio.IO[io.grpc.Status, io.grpc.CallOptions]): ZService[Context1] = transform(self.mapCallOptionsZIO(cf), f)
          def withMetadataZIO(headersEffect: zio.IO[io.grpc.Status, scalapb.zio_grpc.SafeMetadata]): ZService[Context1] = transform(self.withMetadataZIO(headersEffect), f)
          def withCallOptionsZIO(callOptions: zio.IO[io.grpc.Status, io.grpc.CallOptions]): ZService[Context1] = transform(self.withCallOptionsZIO(callOptions), f)
        }
      }
    
    implicit def ops[C](service: ZService[C]): scalapb.zio_grpc.TransformableService.TransformableServiceOps[ZService, C] = new scalapb.zio_grpc.TransformableService.TransformableServiceOps[ZService, C](service)
    
    /**
     * Both the options effect and the headers effect are re-run on every call instead of being
     * cached, so each request sees their current result. Because the headers effect needs Context,
     * so does every call.
     */
    private[this] class ServiceStub[Context](
      channel: scalapb.zio_grpc.ZChannel,
      options: zio.IO[io.grpc.Status, io.grpc.CallOptions],
      headers: zio.ZIO[Context, io.grpc.Status, scalapb.zio_grpc.SafeMetadata]
    ) extends ZService[Context] {
      def lock(request: com.github.torbenia.reactiveconfig.etcd.gen.lock.LockRequest): zio.ZIO[Context, io.grpc.Status, scalapb.zio_grpc.ResponseContext[com.github.torbenia.reactiveconfig.etcd.gen.lock.LockResponse]] =
      // zip runs the headers effect before the options effect, and if either one fails the call
      // fails with its Status before anything is sent on the channel.
      headers.zip(options).flatMap {
        case (headers, options) =>
          scalapb.zio_grpc.client.ClientCalls.withMetadata.unaryCall(channel, LockGrpc.METHOD_LOCK, options, headers, request)
        }
      def unlock(request: com.github.torbenia.reactiveconfig.etcd.gen.lock.UnlockRequest): zio.ZIO[Context, io.grpc.Status, scalapb.zio_grpc.ResponseContext[com.github.torbenia.reactiveconfig.etcd.gen.lock.UnlockResponse]] =
      headers.zip(options).flatMap {
        case (headers, options) =>
          scalapb.zio_grpc.client.ClientCalls.withMetadata.unaryCall(channel, LockGrpc.METHOD_UNLOCK, options, headers, request)
        }
      /**
       * mapCallOptionsZIO chains f onto the existing options, while withCallOptionsZIO below
       * discards them and uses the new effect instead.
       */
      def mapCallOptionsZIO(f: io.grpc.CallOptions => zio.IO[io.grpc.Status, io.grpc.CallOptions]): ZService[Context] = new ServiceStub(channel, options.flatMap(f), headers)
      /**
       * The new headers effect is context-free and replaces the existing one, including any
       * headers that depended on Context.
       */
      override def withMetadataZIO(headersEffect: zio.IO[io.grpc.Status, scalapb.zio_grpc.SafeMetadata]): ZService[Context] = new ServiceStub(channel, options, headersEffect)
      def withCallOptionsZIO(callOptions: zio.IO[io.grpc.Status, io.grpc.CallOptions]): ZService[Context] = new ServiceStub(channel, callOptions, headers)
    }
    
    def scoped[Context](
      managedChannel: scalapb.zio_grpc.ZManagedChannel,
      options: zio.IO[io.grpc.Status, io.grpc.CallOptions] = zio.ZIO.succeed(io.grpc.CallOptions.DEFAULT),
      headers: zio.ZIO[Context, io.grpc.Status, scalapb.zio_grpc.SafeMetadata] = scalapb.zio_grpc.SafeMetadata.make
    ): zio.ZIO[zio.Scope, Throwable, ZService[Context]] =
      // Each call to scoped acquires its own channel from managedChannel within the caller's
      // Scope.
      managedChannel.map(new ServiceStub[Context](_, options, headers))
    
    /**
     * ZLayer.scoped ties the channel acquired by scoped to the layer's lifetime, so the channel
     * lasts as long as the layer.
     */
    def live[Context: zio.Tag](
      managedChannel: scalapb.zio_grpc.ZManagedChannel,
      options: zio.IO[io.grpc.Status, io.grpc.CallOptions] = zio.ZIO.succeed(io.grpc.CallOptions.DEFAULT),
      headers: zio.ZIO[Context, io.grpc.Status, scalapb.zio_grpc.SafeMetadata] = scalapb.zio_grpc.SafeMetadata.make
    ): zio.ZLayer[Any, Throwable, ZService[Context]] = zio.ZLayer.scoped[Any](scoped[Context](managedChannel, options, headers))
    
  }
  
}
