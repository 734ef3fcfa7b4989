/*
 * Contract for one Compose service node; getNodePresentation is declared again without a body, so
 * implementers must supply it.
 */
package com.intellij.docker.runtimes.presentation

import com.intellij.docker.runtimes.presentation.api.DockerRuntimePresentationInterface
import com.intellij.execution.services.ServiceViewItemState
import com.intellij.ide.projectView.PresentationData

interface ComposeServiceRuntimePresentationInterface : DockerRuntimePresentationInterface {

  override fun getNodePresentation(state: ServiceViewItemState): PresentationData
}
