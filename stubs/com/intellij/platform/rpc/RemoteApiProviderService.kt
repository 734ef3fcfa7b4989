// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.platform.rpc

import com.intellij.platform.rpc.backend.RemoteApiProvider
import fleet.rpc.DirectRemoteApiDescriptor
import fleet.rpc.RemoteApi
import fleet.rpc.RemoteApiDescriptor

/**
 * The frontend's way to an RPC interface: backend and frontend run in one process here, so the stub a caller gets
 * passes each call through the descriptor's dispatch into the backend registered for the interface.
 */
object RemoteApiProviderService {
  @Suppress("UNCHECKED_CAST")
  @JvmStatic
  suspend fun <T : RemoteApi<Unit>> resolve(descriptor: RemoteApiDescriptor<T>): T {
    val (registered, backend) = RemoteApiProvider.find(descriptor.getApiFqn())
                                ?: throw IllegalStateException("no backend registered for ${descriptor.getApiFqn()}")
    if (descriptor is DirectRemoteApiDescriptor<*>) return backend as T
    val dispatch = registered as RemoteApiDescriptor<T>
    return descriptor.clientStub { methodName, args ->
      dispatch.getSignature(methodName)
      dispatch.call(backend as T, methodName, args)
    }
  }
}
