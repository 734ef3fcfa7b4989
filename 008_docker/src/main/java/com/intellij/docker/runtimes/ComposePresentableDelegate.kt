package com.intellij.docker.runtimes

import com.intellij.docker.runtimes.presentation.api.DockerRuntimePresentationInterface
import com.intellij.execution.services.ServiceViewItemState
import com.intellij.ide.projectView.PresentationData

/** How a compose project's or service's node shows: its name, its status's icon and text, the status's description beside it. */
class ComposePresentableDelegate(private val presentation: DockerRuntimePresentationInterface) {
  fun getNodePresentation(state: ServiceViewItemState): PresentationData = PresentationData().apply {
    val status = presentation.getStatus()
    setIcon(status.icon)
    setPresentableText(presentation.presentableName)
    setTooltip(status.text.get())
    setLocationString(status.description?.get())
  }
}
