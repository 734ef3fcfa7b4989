package com.intellij.docker.splitApi

import com.intellij.docker.runtimes.DockerRuntime
import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Deletes runtimes as the view's Delete does: each node's remover in turn, on the event thread; a node with none is left. */
object BackendDockerRuntimeDeleteProvider {
  suspend fun deleteRuntimeById(project: Project, runtimes: List<DockerRuntime>) {
    withContext(Dispatchers.EDT) {
      runtimes.forEach { it.getRemover()?.run() }
    }
  }
}
