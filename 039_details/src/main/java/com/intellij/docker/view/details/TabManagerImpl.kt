package com.intellij.docker.view.details

import com.intellij.openapi.project.Project
import com.intellij.remoteServer.runtime.Deployment
import com.intellij.ui.content.Content
import com.intellij.ui.content.ContentManager
import com.intellij.ui.content.TabbedPaneContentUI
import com.intellij.ui.content.impl.ContentManagerImpl
import javax.swing.SwingConstants

/**
 * The tabs of a deployment's details, shown as the tabs of one content manager.
 */
class TabManagerImpl(override val project: Project, override val deployment: Deployment) : ITabManager {
  override val contentManager: ContentManager = ContentManagerImpl(TabbedPaneContentUI(SwingConstants.TOP), false, project)

  var helpTopicId: String? = null
    private set

  fun withHelpTopicId(helpTopicId: String): TabManagerImpl = apply { this.helpTopicId = helpTopicId }

  /** A pinned tab makes its content at once. */
  fun addTab(tab: DockerDetailsTab) {
    if (tab.pinned) tab.createContent()
  }

  override fun insertTabContent(tab: DockerDetailsTab, content: Content) {
    contentManager.addContent(content)
  }
}
