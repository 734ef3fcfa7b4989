// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.host

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.platform.project.ProjectId
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

/**
 * The split API's RPC: `rpc INTERFACE METHOD ARG...` calls the backend registered for the interface directly, as the
 * frontend's call would arrive; `@project` passes this project's id. What comes back prints as `[rpc] ...` (a flow: what
 * it gives within half a second).
 */
object RpcStandIn {
  @JvmStatic
  fun call(project: Project, api: String, method: String, args: List<String>) {
    val backend = ApplicationManager.getApplication().getService(Class.forName(api))
    val answerAt = args.indexOf("--answer").let { if (it < 0) args.size else it }
    args.subList(answerAt, args.size).filter { it != "--answer" }.forEach { Answers.add(it) }
    val values = args.subList(0, answerAt).map { if (it == "@project") ProjectId(project) else it }
    val target = backend.javaClass.methods.first { it.name == method && it.parameterCount == values.size + 1 }
    val result = runBlocking {
      val value = suspendCoroutineUninterceptedOrReturn<Any?> { target.invoke(backend, *values.toTypedArray(), it) }
      if (value is Flow<*>) collected(value) else value
    }
    (result as? List<*> ?: listOfNotNull(result.takeIf { it != Unit })).forEach { println("[rpc] $it") }
  }

  private suspend fun collected(flow: Flow<*>): List<Any?> {
    val items = mutableListOf<Any?>()
    withTimeoutOrNull(500) { flow.collect { items.add(it) } }
    return items
  }
}
