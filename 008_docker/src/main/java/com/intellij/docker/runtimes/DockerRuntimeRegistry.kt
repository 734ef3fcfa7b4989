package com.intellij.docker.runtimes

import com.intellij.docker.DockerCloudType
import com.intellij.docker.DockerServerRuntimesManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.remoteServer.configuration.RemoteServer
import com.intellij.remoteServer.configuration.RemoteServersManager
import com.intellij.remoteServer.runtime.deployment.DeploymentRuntime
import java.util.IdentityHashMap
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * A project's Docker runtimes by id. A node of the 007 tree gets its id the first time it is listed and keeps it while
 * the tree keeps the node (the runtimes cache reuses a node across refreshes).
 */
@Service(Service.Level.PROJECT)
class DockerRuntimeRegistry(private val project: Project) {
  private val byId = ConcurrentHashMap<UUID, DockerRuntime>()
  private val byNode = IdentityHashMap<DeploymentRuntime, DockerRuntime>()

  /** The runtime of that id; a Docker server's id gives its server runtime. */
  fun getRuntime(id: UUID): DockerRuntime? = byId[id]
    ?: RemoteServersManager.getInstance().findById(id)?.takeIf { it.type is DockerCloudType }?.let {
      DockerServerRuntimesManager.getInstance(project).getServerRuntime(it)
    }

  fun register(runtime: DockerRuntime) {
    byId[runtime.uniqueId] = runtime
  }

  /** The runtime of a node of the server's tree: a deployment under way or failed is a deferred one. */
  fun getOrCreate(server: RemoteServer<*>, node: DeploymentRuntime): DockerRuntime = synchronized(byNode) {
    byNode.getOrPut(node) {
      val id = UUID.randomUUID()
      (if (node is DockerDeployingDeploymentRuntime || node is DockerFailedDeploymentRuntime) DockerDeferredRuntime(project, id, server, node)
      else DockerTreeRuntime(project, id, server, node)).also { register(it) }
    }
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): DockerRuntimeRegistry = project.getService(DockerRuntimeRegistry::class.java)
  }
}
