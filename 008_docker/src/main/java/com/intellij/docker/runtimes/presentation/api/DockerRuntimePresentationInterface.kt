package com.intellij.docker.runtimes.presentation.api

import com.intellij.docker.DockerStatus
import com.intellij.docker.ui.scaffold.Scaffold
import com.intellij.docker.view.DockerRuntimeServiceViewContributor
import com.intellij.execution.services.ServiceViewItemState
import com.intellij.ide.projectView.PresentationData
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.CheckedDisposable
import java.util.UUID

/**
 * A node of the frontend's Docker tree: the backend runtime it shows (by id), its name, status and presentation.
 */
interface DockerRuntimePresentationInterface : CheckedDisposable {
  val uniqueId: UUID
  val project: Project
  val presentableName: String
  val serviceViewContributor: DockerRuntimeServiceViewContributor

  fun getHeaderComponent(scaffold: Scaffold): Scaffold.SimpleSegment
  fun getNodePresentation(state: ServiceViewItemState): PresentationData
  fun getStatus(): DockerStatus
}
