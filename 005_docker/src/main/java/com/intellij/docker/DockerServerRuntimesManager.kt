package com.intellij.docker

import com.intellij.openapi.project.Project
import com.intellij.remoteServer.configuration.RemoteServer
import com.intellij.remoteServer.runtime.ServerConnection
import com.intellij.remoteServer.runtime.ServerConnectionManager
import com.intellij.remoteServer.runtime.ServerConnector
import com.intellij.remoteServer.runtime.deployment.ServerRuntimeInstance
import java.util.concurrent.CompletableFuture

/**
 * The runtimes of a project's Docker servers, reached through the servers' connections.
 */
class DockerServerRuntimesManager private constructor(private val project: Project) {
  /** The server's runtime, connecting it first if needed; done at once when it is connected. */
  fun getOrCreateConnection(server: RemoteServer<*>): CompletableFuture<DockerServerRuntimeInstance> {
    val result = CompletableFuture<DockerServerRuntimeInstance>()
    @Suppress("UNCHECKED_CAST")
    val connection = ServerConnectionManager.getInstance().getOrCreateConnection(server as RemoteServer<DockerCloudConfiguration>)
      as ServerConnection<Any?>
    connection.connectIfNeeded(object : ServerConnector.ConnectionCallback<Any?> {
      override fun connected(serverRuntimeInstance: ServerRuntimeInstance<Any?>) {
        result.complete(serverRuntimeInstance as DockerServerRuntimeInstance)
      }

      override fun errorOccurred(errorMessage: String) {
        result.completeExceptionally(RuntimeException(errorMessage))
      }
    })
    return result
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): DockerServerRuntimesManager = DockerServerRuntimesManager(project)
  }
}
