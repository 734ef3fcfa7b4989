/*
 * Open presentation of a single service inside a Compose application, holding its UUID, display
 * name and project. Node rendering goes through a new ComposePresentableDelegate on each call, the
 * same route the application presentation uses.
 */
package com.intellij.docker.runtimes.presentation

import com.intellij.docker.runtimes.ComposePresentableDelegate
import com.intellij.execution.services.ServiceViewItemState
import com.intellij.ide.projectView.PresentationData
import com.intellij.openapi.project.Project
import java.util.UUID

open class ComposeServiceRuntimePresentation(
  override val uniqueId: UUID,
  override val presentableName: String,
  override val project: Project
) : DockerRuntimePresentation(), ComposeServiceRuntimePresentationInterface {

  override fun getNodePresentation(state: ServiceViewItemState): PresentationData = ComposePresentableDelegate(this).getNodePresentation(state)
}
