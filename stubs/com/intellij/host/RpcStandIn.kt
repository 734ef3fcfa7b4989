// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.host

import com.intellij.ide.rpc.ComponentDirectTransferId
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.platform.project.ProjectId
import com.intellij.platform.rpc.RemoteApiProviderService
import com.intellij.platform.rpc.backend.RemoteApiProvider
import fleet.rpc.RemoteApi
import fleet.rpc.remoteApiDescriptorOf
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

/**
 * The split API's RPC: `rpc INTERFACE METHOD ARG...` calls the interface as the frontend's call would arrive: an RPC
 * interface registered by a `RemoteApiProvider` through the stub `RemoteApiProviderService.resolve` gives (its
 * descriptor's dispatch into the backend), another interface through the backend registered for it as a service.
 * `@project` passes this project's id; an argument the method takes as a list is split at commas. What comes back prints
 * as `[rpc] ...` (a flow: what it gives within half a second; a component: its text, as `show` prints it).
 */
object RpcStandIn {
  @JvmStatic
  fun call(project: Project, api: String, method: String, args: List<String>) {
    val backend: Any = if (RemoteApiProvider.find(api) != null) {
      @Suppress("UNCHECKED_CAST")
      runBlocking { RemoteApiProviderService.resolve(remoteApiDescriptorOf(Class.forName(api) as Class<RemoteApi<Unit>>)) }
    }
    else ApplicationManager.getApplication().getService(Class.forName(api))
    val answerAt = args.indexOf("--answer").let { if (it < 0) args.size else it }
    args.subList(answerAt, args.size).filter { it != "--answer" }.forEach { Answers.add(it) }
    val words = args.subList(0, answerAt)
    val target = backend.javaClass.methods.first { it.name == method && it.parameterCount == words.size + 1 }
    val values = words.mapIndexed { i, word ->
      when {
        word == "@project" -> ProjectId(project)
        target.parameterTypes[i] == List::class.java -> word.split(",").filter { it.isNotEmpty() }
        else -> word
      }
    }
    val result = runBlocking {
      val value = try {
        suspendCoroutineUninterceptedOrReturn<Any?> { target.invoke(backend, *values.toTypedArray(), it) }
      }
      catch (e: java.lang.reflect.InvocationTargetException) {
        throw e.targetException
      }
      if (value is Flow<*>) collected(value) else value
    }
    if (result is ComponentDirectTransferId) {
      HostMain.settle()
      ApplicationManager.getApplication().invokeAndWait { HostMain.printContent(result.component, null) }
      return
    }
    (result as? List<*> ?: listOfNotNull(result.takeIf { it != Unit })).forEach { println("[rpc] $it") }
  }

  private suspend fun collected(flow: Flow<*>): List<Any?> {
    val items = mutableListOf<Any?>()
    withTimeoutOrNull(500) { flow.collect { items.add(it) } }
    return items
  }
}
