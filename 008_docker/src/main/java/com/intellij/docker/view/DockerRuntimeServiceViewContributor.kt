/*
 * Adapts one presentation node to the Services view. The presentation is the service object. Its
 * view descriptor draws the node and uses the node's UUID as its id. When the node is a
 * DockerRuntimePresentation, its children become nested contributors, so the tree nests as deep as
 * the presentations do.
 */
package com.intellij.docker.view

import com.intellij.docker.runtimes.presentation.DockerRuntimePresentation
import com.intellij.docker.runtimes.presentation.api.DockerRuntimePresentationInterface
import com.intellij.execution.services.ServiceViewDescriptor
import com.intellij.execution.services.ServiceViewItemState
import com.intellij.execution.services.ServiceViewProvidingContributor
import com.intellij.navigation.ItemPresentation
import com.intellij.openapi.project.Project

/** A node of the frontend's Docker tree in the Services view: its presentation, and the nodes the backend lists below it. */
class DockerRuntimeServiceViewContributor(val presentation: DockerRuntimePresentationInterface)
  : ServiceViewProvidingContributor<DockerRuntimeServiceViewContributor, DockerRuntimePresentationInterface> {

  override fun asService(): DockerRuntimePresentationInterface = presentation

  override fun getViewDescriptor(): ServiceViewDescriptor {
    val node = presentation
    return object : ServiceViewDescriptor {
      /**
       * The node is drawn with a fixed item state whose three flags are all false; the
       * presentation is rebuilt on each call.
       */
      override fun getPresentation(): ItemPresentation = node.getNodePresentation(ServiceViewItemState(false, false, false))
      /**
       * The id is the UUID text, the same form the backend's events use as ids.
       */
      override fun getId(): String = node.uniqueId.toString()
    }
  }

  /**
   * A node that is not a DockerRuntimePresentation, or has null children, yields an empty list and
   * shows as a leaf.
   */
  override fun getServices(project: Project): List<DockerRuntimeServiceViewContributor> =
    (presentation as? DockerRuntimePresentation)?.children.orEmpty().map { it.serviceViewContributor }

  override fun getServiceDescriptor(service: DockerRuntimeServiceViewContributor): ServiceViewDescriptor = service.viewDescriptor
}
