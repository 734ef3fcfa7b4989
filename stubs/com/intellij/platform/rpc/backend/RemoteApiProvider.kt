// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.platform.rpc.backend

import com.intellij.openapi.extensions.ExtensionPointName
import fleet.rpc.RemoteApi
import fleet.rpc.RemoteApiDescriptor

/** Registers the backend implementations of RPC interfaces (extension point `com.intellij.platform.rpc.backend.remoteApiProvider`). */
interface RemoteApiProvider {
  fun Sink.remoteApis()

  interface Sink {
    fun <T : RemoteApi<Unit>> remoteApi(descriptor: RemoteApiDescriptor<T>, implementation: () -> T)
  }

  companion object {
    val EP_NAME: ExtensionPointName<RemoteApiProvider> = ExtensionPointName.create("com.intellij.platform.rpc.backend.remoteApiProvider")

    /** The backend registered for the interface of that name, made once, with its descriptor; null when none is. */
    @JvmStatic
    fun find(apiFqn: String): Pair<RemoteApiDescriptor<RemoteApi<Unit>>, RemoteApi<Unit>>? = synchronized(BACKENDS) {
      BACKENDS[apiFqn]?.let { return it }
      for (provider in EP_NAME.extensionList) {
        var found: Pair<RemoteApiDescriptor<RemoteApi<Unit>>, RemoteApi<Unit>>? = null
        val sink = object : Sink {
          @Suppress("UNCHECKED_CAST")
          override fun <T : RemoteApi<Unit>> remoteApi(descriptor: RemoteApiDescriptor<T>, implementation: () -> T) {
            if (found == null && descriptor.getApiFqn() == apiFqn) {
              found = (descriptor as RemoteApiDescriptor<RemoteApi<Unit>>) to implementation()
            }
          }
        }
        with(provider) { sink.remoteApis() }
        found?.let { BACKENDS[apiFqn] = it; return it }
      }
      return null
    }

    private val BACKENDS = HashMap<String, Pair<RemoteApiDescriptor<RemoteApi<Unit>>, RemoteApi<Unit>>>()
  }
}
