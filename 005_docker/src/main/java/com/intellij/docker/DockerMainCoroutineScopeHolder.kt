package com.intellij.docker

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * The plug-in's application-wide coroutine scope: work that outlives the call that starts it.
 */
@Service
class DockerMainCoroutineScopeHolder {
  val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

  fun launch(block: suspend CoroutineScope.() -> Unit): Job = scope.launch(block = block)

  /** A scope of its own that ends with this one. */
  fun createChildScope(): CoroutineScope = CoroutineScope(scope.coroutineContext + SupervisorJob(scope.coroutineContext[Job]))

  /** A child scope whose coroutines carry the name. */
  fun createNamedChildScope(name: String): CoroutineScope = CoroutineScope(createChildScope().coroutineContext + CoroutineName(name))

  companion object {
    @JvmStatic
    fun getInstance(): DockerMainCoroutineScopeHolder =
      ApplicationManager.getApplication().getService(DockerMainCoroutineScopeHolder::class.java)
  }
}
