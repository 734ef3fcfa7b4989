package com.intellij.docker.view.details

import com.intellij.openapi.project.Project
import com.intellij.remoteServer.runtime.Deployment
import com.intellij.ui.content.Content
import com.intellij.ui.content.ContentManager

/**
 * What a details tab reads from its tab manager: the tabs' content manager, the project and the deployment.
 */
interface ITabManager {
  val contentManager: ContentManager
  val project: Project
  val deployment: Deployment

  /** Shows the content a tab has made. */
  fun insertTabContent(tab: DockerDetailsTab, content: Content)
}
