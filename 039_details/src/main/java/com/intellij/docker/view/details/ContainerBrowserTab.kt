/*
 * Shows a tab that hosts a container file browser only while the deployment is deployed with a
 * Docker runtime. The tab's content is built once and reused. Each refresh is queued onto the
 * application's event thread. It then either adds the browser to the content's panel, when the tab
 * is selected and no browser exists yet, or removes it when the runtime is missing or the
 * deployment is no longer deployed. The browser is registered as a disposable child of the
 * content, so disposing the content disposes the browser too.
 */
package com.intellij.docker.view.details

import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.runtimes.DockerApplicationRuntime
import com.intellij.docker.view.DockerContainerBrowser
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.Disposer
import com.intellij.remoteServer.impl.runtime.deployment.LocalDeploymentImpl
import com.intellij.remoteServer.runtime.deployment.DeploymentStatus
import com.intellij.ui.components.JBPanelWithEmptyText
import com.intellij.ui.content.Content
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout

internal class ContainerBrowserTab(tabManager: ITabManager) : DockerDetailsTab(tabManager) {

  private var myContent: Content? = null
  private var myBrowser: DockerContainerBrowser? = null

  /**
   * Builds the content on the first call and caches it in myContent, so later calls return the
   * same tab instead of inserting a second one.
   */
  override fun createContent(): Content = myContent ?: doCreateContent().also { myContent = it }

  override fun getContent(): Content? = myContent

  private fun doCreateContent(): Content {
    val panel = JBPanelWithEmptyText(BorderLayout()).
      withEmptyText(DockerBundle.message("DockerContainerBrowserTab.emptyText")).withBorder(JBUI.Borders.empty())
    val content = contentManager.factory.createContent(panel,
                                                       DockerBundle.message("DockerContainerBrowserTab.displayName"),
                                                       true)
    content.isCloseable = false
    tabManager.insertTabContent(this, content)
    return content
  }

  override fun aboutToShow() = refreshTabNow(true)

  override fun refreshTab(selected: Boolean) {
    if (myContent == null) return
    // The passed flag is ignored; selection is read again when the queued task runs, since it may
    // change before then.
    ApplicationManager.getApplication().invokeLater { refreshTabNow(isContentSelected()) }
  }

  private fun refreshTabNow(selected: Boolean) {
    if (myContent == null) return
    val runtime = runtimeForBrowser()
    if (runtime != null && tabManager.deployment.status == DeploymentStatus.DEPLOYED) {
      // An existing browser stays after the tab is deselected; only a stopped deployment or a
      // missing runtime removes it.
      if (selected && myBrowser == null) {
        myBrowser = createBrowser(runtime)
      }
    }
    else {
      myContent?.let { content -> removeBrowser(content) }
    }
  }

  override fun disposeTab() {
    myBrowser = null
    myContent = null
  }

  private fun createBrowser(runtime: DockerApplicationRuntime) = myContent?.let { content -> createBrowser(content, runtime) }

  private fun createBrowser(content: Content, runtime: DockerApplicationRuntime): DockerContainerBrowser {
    val browser = DockerContainerBrowser(project, runtime, content::setActions)
    Disposer.register(content, browser)
    val component = content.component
    component.add(browser, BorderLayout.CENTER)
    component.validate()
    component.repaint()
    return browser
  }

  private fun removeBrowser(content: Content) {
    // Clears the toolbar actions the browser installed through setActions before disposing it,
    // then empties the panel so the empty text shows again.
    myBrowser?.let { browser ->
      content.setActions(null, null, null)
      val component = content.component
      component.removeAll()
      Disposer.dispose(browser)
      component.repaint()
    }
    myBrowser = null
  }

  // Prefers the remote runtime of a local deployment, falling back to the deployment's own runtime
  private fun runtimeForBrowser(): DockerApplicationRuntime? =
    ((deployment as? LocalDeploymentImpl)?.remoteRuntime ?: deployment.runtime) as? DockerApplicationRuntime
}
