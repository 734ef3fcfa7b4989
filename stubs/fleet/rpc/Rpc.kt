// Stand-in of the host IDE's API (not the IDE itself).
package fleet.rpc

import kotlinx.serialization.KSerializer

/** Marks an interface as a split-mode RPC interface. */
@Target(AnnotationTarget.CLASS)
annotation class Rpc

/** An RPC interface: its members are called by the frontend and answered by the backend. */
interface RemoteApi<Metadata>

/** How a call of an RPC interface travels: the method's signature, the stub a caller holds, the dispatch into the backend. */
interface RemoteApiDescriptor<T : RemoteApi<*>> {
  fun clientStub(proxy: suspend (methodName: String, args: Array<out Any?>) -> Any?): T
  fun getSignature(methodName: String): RpcSignature
  suspend fun call(impl: T, methodName: String, args: Array<out Any?>): Any?
  fun getApiFqn(): String
}

class RpcSignature(val methodName: String, val parameters: Array<ParameterDescriptor>, val returnType: RemoteKind)

class ParameterDescriptor(val parameterName: String, val parameterKind: RemoteKind)

sealed class RemoteKind {
  class Data(val serializer: KSerializer<*>) : RemoteKind()
  class Flow(val elementKind: RemoteKind, val isCancellable: Boolean = true) : RemoteKind()
}

/**
 * The interface's generated descriptor (the object `<interface>RemoteApiDescriptorImpl` beside it); an interface with
 * none is reached without one: its stub is the backend itself.
 */
inline fun <reified T : RemoteApi<*>> remoteApiDescriptor(): RemoteApiDescriptor<T> = remoteApiDescriptorOf(T::class.java)

@Suppress("UNCHECKED_CAST")
fun <T : RemoteApi<*>> remoteApiDescriptorOf(api: Class<T>): RemoteApiDescriptor<T> {
  val generated = runCatching { Class.forName(api.name + "RemoteApiDescriptorImpl", true, api.classLoader) }.getOrNull()
  if (generated != null) return generated.getField("INSTANCE").get(null) as RemoteApiDescriptor<T>
  return DirectRemoteApiDescriptor(api)
}

/** A descriptor of an interface that has no generated one: calls go straight to the backend's methods. */
class DirectRemoteApiDescriptor<T : RemoteApi<*>>(val api: Class<T>) : RemoteApiDescriptor<T> {
  override fun clientStub(proxy: suspend (methodName: String, args: Array<out Any?>) -> Any?): T =
    throw UnsupportedOperationException("${api.name} has no client stub")

  override fun getSignature(methodName: String): RpcSignature = throw UnsupportedOperationException("${api.name} has no signatures")

  override suspend fun call(impl: T, methodName: String, args: Array<out Any?>): Any? =
    throw UnsupportedOperationException("${api.name} is called directly")

  override fun getApiFqn(): String = api.name
}
