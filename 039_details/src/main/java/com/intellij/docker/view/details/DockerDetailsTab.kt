/*
 * Base class for the tabs of a deployment's details view. It takes the content manager, project
 * and deployment from the tab manager. Subclasses build their Content in createContent and return
 * it from getContent, so shared helpers such as the selection check can work on it.
 */
package com.intellij.docker.view.details

import com.intellij.docker.runtimes.DockerApplicationRuntime
import com.intellij.openapi.project.Project
import com.intellij.remoteServer.runtime.Deployment
import com.intellij.ui.content.Content
import com.intellij.ui.content.ContentManager

abstract class DockerDetailsTab(protected val tabManager: ITabManager, val pinned: Boolean = true) {
  protected val contentManager: ContentManager = tabManager.contentManager
  protected val project: Project = tabManager.project
  protected val deployment: Deployment = tabManager.deployment

  abstract fun createContent(): Content?

  abstract fun getContent(): Content?

  open fun aboutToShow() {}

  open fun refreshTab(selected: Boolean) {}

  open fun disposeTab() {}

  fun isContentSelected(): Boolean {
    // Returns false while no content has been created yet.
    return getContent()?.let { contentManager.isSelected(it) } ?: false
  }

  override fun toString(): String {
    return "${this.javaClass.simpleName}@${Integer.toHexString(System.identityHashCode(this))}:${deployment.presentableName} {${deployment.runtime}}"
  }

  protected fun getRuntimeImpl(): DockerApplicationRuntime? = deployment.runtime as? DockerApplicationRuntime
}
