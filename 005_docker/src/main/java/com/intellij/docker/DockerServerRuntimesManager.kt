/*
 * Gives a project access to its Docker servers through two paths. One connects a server through
 * the remote-server connection manager and hands back its runtime instance as a future. The other
 * keeps one DockerServerRuntime per project and server pair, in a map shared by all projects. A
 * listener, subscribed when the companion first loads, tells open projects about added Docker
 * servers and disposes and announces the runtimes of removed ones.
 */
package com.intellij.docker

import com.intellij.docker.splitApi.DockerRuntimeEventsCollector
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.remoteServer.configuration.RemoteServerListener
import com.intellij.remoteServer.configuration.RemoteServer
import com.intellij.remoteServer.runtime.ServerConnection
import com.intellij.remoteServer.runtime.ServerConnectionManager
import com.intellij.remoteServer.runtime.ServerConnector
import com.intellij.remoteServer.runtime.deployment.ServerRuntimeInstance
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap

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
        // The framework reports errors only as text, so the text is wrapped in a RuntimeException
        // to fail the future.
        result.completeExceptionally(RuntimeException(errorMessage))
      }
    })
    return result
  }

  /** The server's runtime in this project: one per server, kept until the server is removed. */
  fun getServerRuntime(server: RemoteServer<*>): DockerServerRuntime =
    SERVER_RUNTIMES.computeIfAbsent(project to server) { DockerServerRuntime(project, server) }

  companion object {
    /**
     * Keyed by project and server, so each project keeps its own runtime for the same server; in
     * this class entries leave only when the server is removed.
     */
    private val SERVER_RUNTIMES = ConcurrentHashMap<Pair<Project, RemoteServer<*>>, DockerServerRuntime>()

    init {
      ApplicationManager.getApplication().messageBus.connect().subscribe(RemoteServerListener.TOPIC, object : RemoteServerListener {
        override fun serverAdded(server: RemoteServer<*>) {
          // Added events for other server types are ignored; a Docker one is announced to every
          // open project, whether or not it holds a runtime for it yet.
          if (server.type !is DockerCloudType) return
          ProjectManager.getInstance().openProjects.forEach { DockerRuntimeEventsCollector.getInstance(it).fireServerRuntimeAdded(server) }
        }

        override fun serverRemoved(server: RemoteServer<*>) {
          // The keys are first copied by filter, so the map isn't changed while its key view is
          // iterated; dispose runs only for a runtime this call actually removed.
          SERVER_RUNTIMES.keys.filter { it.second === server }.forEach { key ->
            SERVER_RUNTIMES.remove(key)?.dispose()
            DockerRuntimeEventsCollector.getInstance(key.first).fireServerRuntimeRemoved(server)
          }
        }
      })
    }

    /**
     * Builds a new manager on each call; it holds only the project, and all shared state lives in
     * the companion map.
     */
    @JvmStatic
    fun getInstance(project: Project): DockerServerRuntimesManager = DockerServerRuntimesManager(project)
  }
}
