/*
 * Presentation of a Docker Compose application node, identified by a UUID and the compose project
 * name. Its display name prefixes that project name, and node rendering is handed to
 * ComposePresentableDelegate.
 */
package com.intellij.docker.runtimes.presentation

import com.intellij.docker.runtimes.ComposePresentableDelegate
import com.intellij.docker.runtimes.presentation.api.DockerParentRuntimePresentationInterface
import com.intellij.execution.services.ServiceViewItemState
import com.intellij.ide.projectView.PresentationData
import com.intellij.openapi.project.Project
import java.util.UUID

class ComposeApplicationRuntimePresentation(
  override val uniqueId: UUID,
  val composeProjectName: String,
  override val project: Project
): DockerRuntimePresentation(), DockerParentRuntimePresentationInterface, ComposeApplicationRuntimePresentationInterface {

  /**
   * Built on every read; for composeProjectName "web" it yields "Docker-compose: web".
   */
  override val presentableName: String
    get() = "Docker-compose: ${composeProjectName}"

  override val serviceRuntimes: List<ComposeServiceRuntimePresentationInterface>
    get() = TODO()

  override val isValidRuntime: Boolean
    get() = TODO()

  override val isAllServicesRunning: Boolean
    get() = TODO()

  override val isAnyServiceRunning: Boolean
    get() = TODO()

  override val isAllServicesWithoutContainers: Boolean
    get() = TODO()

  /**
   * A fresh delegate wrapping this object is created on every call, so nothing is cached here
   * between renders.
   */
  override fun getNodePresentation(state: ServiceViewItemState): PresentationData = ComposePresentableDelegate(this).getNodePresentation(state)
}
