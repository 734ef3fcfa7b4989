/*
 * Contract for a Compose application node: the presentations of its service runtimes plus flags
 * summing up their state. Node presentation and header component are declared again without
 * bodies, so implementers cannot rely on an interface default for either and must provide or
 * inherit a class implementation.
 */
package com.intellij.docker.runtimes.presentation

import com.intellij.docker.runtimes.presentation.api.DockerParentRuntimePresentationInterface
import com.intellij.docker.runtimes.presentation.api.DockerRuntimePresentationInterface
import com.intellij.docker.ui.scaffold.Scaffold
import com.intellij.execution.services.ServiceViewItemState
import com.intellij.ide.projectView.PresentationData

interface ComposeApplicationRuntimePresentationInterface : DockerRuntimePresentationInterface, DockerParentRuntimePresentationInterface {

  val serviceRuntimes: List<ComposeServiceRuntimePresentationInterface>

  val isValidRuntime: Boolean
  val isAllServicesRunning: Boolean
  val isAnyServiceRunning: Boolean
  val isAllServicesWithoutContainers: Boolean
  override fun getNodePresentation(state: ServiceViewItemState): PresentationData
  override fun getHeaderComponent(scaffold: Scaffold): Scaffold.SimpleSegment

}
