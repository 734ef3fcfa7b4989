/*
 * Maps one node of a server's Docker tree to a runtime the frontend can poll and describe. Each
 * query looks the node up again among the connection's current deployments, matching by reference
 * to its DeploymentRuntime. As a result, status, name and children follow the tree as it changes,
 * and a node dropped from the tree reads as an unknown status. childrenOf filters the flat
 * deployment list by parent reference and goes through the registry, so the same node keeps the
 * same runtime and id. DeploymentDockerStatus turns a deployment into the status the frontend
 * shows.
 */
package com.intellij.docker.runtimes

import com.intellij.docker.DockerStatus
import com.intellij.docker.UnknownDockerStatus
import com.intellij.docker.action.DockerActionUtils
import com.intellij.docker.splitApi.ComposeApplicationRuntimeDto
import com.intellij.docker.splitApi.ComposeServiceRuntimeDto
import com.intellij.docker.splitApi.ContainersGroupDto
import com.intellij.docker.splitApi.DockerApplicationRuntimeDto
import com.intellij.docker.splitApi.DockerImageRuntimeDto
import com.intellij.docker.splitApi.DockerNetworkRuntimeDto
import com.intellij.docker.splitApi.DockerRuntimeDto
import com.intellij.docker.splitApi.DockerVolumeRuntimeDto
import com.intellij.docker.splitApi.ImagesGroupDto
import com.intellij.docker.splitApi.NetworksGroupDto
import com.intellij.docker.splitApi.VolumesGroupDto
import com.intellij.openapi.project.Project
import com.intellij.remoteServer.configuration.RemoteServer
import com.intellij.remoteServer.impl.runtime.ui.tree.DeploymentNode
import com.intellij.remoteServer.runtime.Deployment
import com.intellij.remoteServer.runtime.ServerConnectionManager
import com.intellij.remoteServer.runtime.deployment.DeploymentRuntime
import java.util.UUID
import java.util.function.Supplier
import javax.swing.Icon

/** A node of the 007 tree below a server: a group, compose project or service, container, image, network or volume. */
open class DockerTreeRuntime(project: Project, uniqueId: UUID, val server: RemoteServer<*>, val runtime: DeploymentRuntime)
  : DockerRuntime(project, uniqueId) {

  /** The server's deployment of this node, while the tree shows it. */
  protected fun deployment(): Deployment? =
    ServerConnectionManager.getInstance().getConnection(server)?.deployments?.firstOrNull { it.runtime === runtime }

  /**
   * When there is no connection, or the deployment is gone, the status falls back to
   * UnknownDockerStatus.
   */
  override fun currentStatus(): DockerStatus = deployment()?.let { DeploymentDockerStatus.of(it) } ?: UnknownDockerStatus

  override fun currentChildren(): List<DockerRuntime> = childrenOf(project, server, runtime)

  /**
   * Identity, not equality, ties a service-view node to this runtime, the same way deployment()
   * finds it.
   */
  override fun isNodeOf(node: Any): Boolean = node is DeploymentNode && node.deployment.runtime === runtime

  override fun toDto(): DockerRuntimeDto? {
    val id = uniqueId.toString()
    // The name comes from the deployment, otherwise from the runtime's application name; with
    // neither, there is nothing to send and the result is null.
    val name = deployment()?.name ?: (runtime as? DockerRuntimeBase)?.applicationName ?: return null
    return when (runtime) {
      is DockerGroupRuntime.ContainersGroup -> ContainersGroupDto(id, name)
      is DockerGroupRuntime.ImagesGroup -> ImagesGroupDto(id, name)
      is DockerGroupRuntime.NetworksGroup -> NetworksGroupDto(id, name)
      is DockerGroupRuntime.VolumesGroup -> VolumesGroupDto(id, name)
      is ComposeApplicationRuntime -> ComposeApplicationRuntimeDto(id, runtime.composeProjectName)
      is ComposeServiceRuntime -> ComposeServiceRuntimeDto(id, runtime.serviceName)
      is DockerNetworkRuntime -> DockerNetworkRuntimeDto(id, name)
      is DockerVolumeRuntimeImpl -> DockerVolumeRuntimeDto(id, name)
      is DockerApplicationRuntime -> when {
        // Image is checked before container, so a runtime that passes both checks is sent as an
        // image, and one that passes neither gets no DTO.
        DockerActionUtils.isImageRuntime(runtime) -> DockerImageRuntimeDto(id, name)
        DockerActionUtils.isContainerRuntime(runtime) -> DockerApplicationRuntimeDto(id, name)
        else -> null
      }
      else -> null
    }
  }

  companion object {
    /** The runtimes of the nodes right below a node of the server's tree (the server itself for null), in the tree's order. */
    @JvmStatic
    fun childrenOf(project: Project, server: RemoteServer<*>, parent: DeploymentRuntime?): List<DockerRuntime> {
      val connection = ServerConnectionManager.getInstance().getConnection(server) ?: return emptyList()
      val registry = DockerRuntimeRegistry.getInstance(project)
      // The order follows connection.deployments. A null parent selects the deployments whose
      // runtime has no parent, which are the top level below the server.
      return connection.deployments.mapNotNull { deployment ->
        deployment.runtime?.takeIf { it.parent === parent }?.let { registry.getOrCreate(server, it) }
      }
    }
  }
}

/** A deployment's status as the 007 tree shows it: the status, and the deployment's own text beside the node. */
internal data class DeploymentDockerStatus(val statusText: String, val descriptionText: String?, override val icon: Icon) : DockerStatus {
  /**
   * A new Supplier is built on each read, but the data class compares the two texts and the icon,
   * so a distinct-until-changed flow of these statuses emits only when one of those changes.
   */
  override val text: Supplier<String> get() = Supplier { statusText }
  override val description: Supplier<String>? get() = descriptionText?.let { Supplier { it } }

  companion object {
    fun of(deployment: Deployment): DeploymentDockerStatus =
      DeploymentDockerStatus(deployment.status.presentableText, deployment.statusText, deployment.status.icon ?: icons.DockerIcons.Docker)
  }
}
