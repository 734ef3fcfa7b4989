/*
 * Provides a checked group of three toggles that show or hide stopped containers, devcontainer
 * nodes and untagged images in the Docker service view. Each toggle's checked state is the inverse
 * of the matching hidden flag kept by DockerTreeFilterProxy. Clicking a toggle writes the inverted
 * state back, then publishes a reset event so the view rebuilds the Docker contributor with the
 * new filter. The group and all three toggles request background-thread updates.
 */
package com.intellij.docker.action

import com.intellij.docker.splitApi.DockerTreeFilterProxy
import com.intellij.docker.view.DockerServiceViewContributor
import com.intellij.execution.services.ServiceEventListener
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CheckedActionGroup
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.ToggleAction
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project

class DockerFilterActionGroup : DefaultActionGroup(), CheckedActionGroup, DumbAware {
  class FilterStoppedContainersAction : ToggleAction(), DumbAware {
    /**
     * Checked means shown, so the hidden flag is negated: hidden=false reads as checked.
     */
    override fun isSelected(e: AnActionEvent): Boolean = !DockerTreeFilterProxy.getInstance().areStoppedContainersHidden()

    override fun setSelected(e: AnActionEvent, state: Boolean) {
      DockerTreeFilterProxy.getInstance().setStoppedContainersHidden(!state)
      // Without a project there is no message bus to notify, so only the shared flag changes and
      // no reset is published.
      e.project?.also { resetDockerServiceViewContributor(it) }
    }

    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT
  }

  class FilterDevcontainersAction : ToggleAction(), DumbAware {
    override fun isSelected(e: AnActionEvent): Boolean = !DockerTreeFilterProxy.getInstance().areDevcontainersNodeHidden()

    override fun setSelected(e: AnActionEvent, state: Boolean) {
      DockerTreeFilterProxy.getInstance().setDevcontainersNodeHidden(!state)
      e.project?.also { resetDockerServiceViewContributor(it) }
    }

    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT
  }

  class FilterUntaggedImagesAction : ToggleAction(), DumbAware {
    override fun isSelected(e: AnActionEvent): Boolean = !DockerTreeFilterProxy.getInstance().areUntaggedImagesHidden()

    override fun setSelected(e: AnActionEvent, state: Boolean) {
      DockerTreeFilterProxy.getInstance().setUntaggedImagesHidden(!state)
      e.project?.also { resetDockerServiceViewContributor(it) }
    }

    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT
  }

  /**
   * Left empty so the group's presentation is not changed here.
   */
  override fun update(e: AnActionEvent) {}

  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT
}

/**
 * syncPublisher delivers the reset to listeners on the calling thread before setSelected returns.
 */
private fun resetDockerServiceViewContributor(project: Project) {
  project.messageBus.syncPublisher(ServiceEventListener.TOPIC)
    .handle(ServiceEventListener.ServiceEvent.createResetEvent(DockerServiceViewContributor::class.java))
}
