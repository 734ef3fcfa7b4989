package com.intellij.docker

import com.intellij.docker.runtimes.DeploymentDockerStatus
import com.intellij.docker.runtimes.DockerDeferredRuntime
import com.intellij.docker.runtimes.DockerRuntime
import com.intellij.docker.runtimes.DockerRuntimeRegistry
import com.intellij.docker.runtimes.DockerTreeRuntime
import com.intellij.docker.splitApi.DockerRuntimeDto
import com.intellij.docker.view.DockerDeploymentManager
import com.intellij.openapi.project.Project
import com.intellij.remoteServer.configuration.RemoteServer
import com.intellij.remoteServer.impl.runtime.ui.tree.ServersTreeStructure
import com.intellij.remoteServer.runtime.ConnectionStatus
import com.intellij.remoteServer.runtime.ServerConnectionManager
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.util.UUID

/**
 * A Docker server of a project's view: its node goes by the server's id; its status is its connection's, its children
 * the top nodes of its tree. Disposed when the server is removed.
 */
class DockerServerRuntime(project: Project, val server: RemoteServer<*>) : DockerRuntime(project, server.uniqueId) {
  private val disposed = MutableStateFlow(false)

  val runtimesManager: RuntimesManager = RuntimesManager()

  init {
    DockerRuntimeRegistry.getInstance(project).register(this)
    // the project's deployments are refreshed by its deployment manager while a connection is up, as for the 007 view
    DockerDeploymentManager.getInstance(project)
  }

  override fun currentStatus(): DockerStatus {
    val connection = ServerConnectionManager.getInstance().getConnection(server)
    val text = connection?.statusText ?: ConnectionStatus.DISCONNECTED.presentableText
    return DeploymentDockerStatus(text, text, server.type.icon)
  }

  override fun currentChildren(): List<DockerRuntime> = DockerTreeRuntime.childrenOf(project, server, null)

  override fun isNodeOf(node: Any): Boolean = node is ServersTreeStructure.RemoteServerNode && node.server === server

  override fun toDto(): DockerRuntimeDto? = null

  /** False while the server is there; true once it is removed. */
  fun getDisposedStatusFlow(): Flow<Boolean> = disposed.asStateFlow()

  fun dispose() {
    disposed.value = true
  }

  /** The server's deferred runtimes (deployments under way or failed) by id. */
  inner class RuntimesManager {
    fun getDeferredRuntimeById(id: UUID): DockerDeferredRuntime<*>? =
      (DockerRuntimeRegistry.getInstance(project).getRuntime(id) as? DockerDeferredRuntime<*>)?.takeIf { it.server === server }
  }
}
