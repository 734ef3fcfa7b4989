/*
 * Shows a deployment's images group as a details view with one image pull tab that cannot be
 * closed. createTabs builds a tab manager with the help topic and adds that tab. The tab creates
 * its panel and Content once and inserts the Content into the manager. On dispose it releases the
 * panel's terminal and forgets both, so a later createContent builds them again.
 */
package com.intellij.docker.view.details

import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.runtimes.DockerGroupRuntime
import com.intellij.openapi.project.Project
import com.intellij.remoteServer.runtime.Deployment
import com.intellij.ui.content.Content
import org.jetbrains.annotations.Nls
import kotlin.jvm.JvmField

class DockerImagesGroupDetails(project: Project, deployment: Deployment, private val groupRuntime: DockerGroupRuntime.ImagesGroup) :
  DockerDeploymentDetailsBase(project, deployment) {

  companion object {
    @JvmField
    @Nls
    val IMAGES_CONSOLE_TAB = DockerBundle.message("DockerImageGroupDetails.ImagePullTab.title")
    const val HELP_TOPIC = "docker.images.console"
  }

  override fun createTabs(): TabManagerImpl {
    val tabManager = TabManagerImpl(project, deployment).withHelpTopicId(HELP_TOPIC)
    tabManager.addTab(ImagePullTab(tabManager, groupRuntime))
    return tabManager
  }

  private class ImagePullTab(tabManager: ITabManager, private val imagesGroup: DockerGroupRuntime.ImagesGroup) : DockerDetailsTab(tabManager) {
    private var myContent: Content? = null
    /**
     * Kept so that disposeTab can release the panel's terminal.
     */
    private var myPanel: ImagePullPanel? = null

    /**
     * Caches the first result, so repeated calls return the same Content instead of inserting
     * another one into the manager.
     */
    override fun createContent(): Content = myContent ?: doCreateContent().also { myContent = it }

    override fun getContent(): Content? = myContent

    private fun doCreateContent(): Content {
      val imagePullPanel = ImagePullPanel(project, imagesGroup)
      myPanel = imagePullPanel
      val content = contentManager.factory.createContent(imagePullPanel.mainPanel, IMAGES_CONSOLE_TAB, true).apply {
        isCloseable = false
        setPreferredFocusedComponent { imagePullPanel.mainPanel }
      }
      tabManager.insertTabContent(this, content)
      return content
    }

    override fun disposeTab() {
      myPanel?.disposeTerminal()
      myPanel = null
      myContent = null
      super.disposeTab()
    }
  }
}
