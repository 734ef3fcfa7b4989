/*
 * Assembles the tab set for a container's details view and defines the container-specific tabs.
 * createTabs builds a TabManagerImpl with a help topic and adds tabs in a fixed order. The build
 * log tab comes first, but only when a log manager exists and its main handler is visible. Then
 * come the container log, attached console, properties, environment variables, ports, volumes and
 * file browser tabs. Each of the four editor tabs casts the inspection to
 * DockerAgentContainerConfig and wraps a save callback in a ConfigApplier. The properties tab
 * saves through onPropertiesEditorSave and also needs runtimeImpl, while the other three save
 * through onEditorSave.
 */
package com.intellij.docker.view.details

import com.intellij.docker.agent.settings.DockerAgentContainerConfig
import com.intellij.docker.agent.settings.DockerAgentContainerInspection
import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.view.DockerEnvVarsRuntimeEditor
import com.intellij.docker.view.DockerPortBindingRuntimeEditor
import com.intellij.docker.view.DockerPropertiesRuntimeEditor
import com.intellij.docker.view.DockerRuntimeEditorBase
import com.intellij.docker.view.DockerVolumeBindingsRuntimeEditor
import com.intellij.openapi.project.Project
import com.intellij.remoteServer.impl.runtime.log.LoggingHandlerBase
import com.intellij.remoteServer.runtime.Deployment
import com.intellij.ui.content.Content

internal class DockerContainerDetails(project: Project, deployment: Deployment) : DockerDeploymentDetailsBase(project, deployment) {

  companion object {
    private const val HELP_TOPIC = "Docker.interacting-with-containers"
  }

  override fun createTabs(): TabManagerImpl {
    // Both conditions must hold: a null log manager or a hidden main handler leaves the build log
    // tab out, and the container log then becomes the first tab.
    val logManager = deployment.lazyFindDeploymentLogManager(project)
    val tabManager = TabManagerImpl(project, deployment).withHelpTopicId(HELP_TOPIC)
    if (logManager != null && logManager.isMainHandlerVisible) {
      tabManager.addTab(DockerBuildLogTab(tabManager))
    }
    tabManager.addTab(ContainerLogTab(tabManager))
    tabManager.addTab(AttachedConsoleTab(tabManager))
    tabManager.addTab(ContainerPropertiesTab(tabManager))
    tabManager.addTab(ContainerEnvVarsTab(tabManager))
    tabManager.addTab(ContainerPortsTab(tabManager))
    tabManager.addTab(ContainerVolumesTab(tabManager))
    tabManager.addTab(ContainerBrowserTab(tabManager))
    return tabManager
  }

  private class AttachedConsoleTab(tabManager: ITabManager) :
    LoggingHandlerTab(tabManager, "Attached Console") {
    override fun doCreateContent(handler: LoggingHandlerBase): Content {
      val content = contentManager.factory.createContent(handler.component, title, true)
      // Unlike the browser tab, this console tab can be closed by the user.
      content.isCloseable = true
      return content
    }
  }

  private class ContainerPropertiesTab(tabManager: ITabManager) :
    RuntimeEditorTab(tabManager, DockerBundle.message("DockerPropertiesRuntimeEditor.name")) {
    /**
     * runtimeImpl is asserted non-null with !!, so this throws if the tab has no runtime. An
     * inspection that is not a DockerAgentContainerConfig also makes the cast throw.
     */
    override fun createEditorNow(inspection: DockerAgentContainerInspection): DockerRuntimeEditorBase =
      DockerPropertiesRuntimeEditor(inspection as DockerAgentContainerConfig, runtimeImpl!!,
                                    DockerRuntimeEditorBase.ConfigApplier(this::onPropertiesEditorSave))
  }

  private class ContainerEnvVarsTab(tabManager: ITabManager) :
    RuntimeEditorTab(tabManager, DockerBundle.message("DockerEnvVarsRuntimeEditor.name")) {
    override fun createEditorNow(inspection: DockerAgentContainerInspection): DockerRuntimeEditorBase =
      DockerEnvVarsRuntimeEditor(inspection as DockerAgentContainerConfig,
                                 DockerRuntimeEditorBase.ConfigApplier(this::onEditorSave))

  }

  private class ContainerPortsTab(tabManager: ITabManager) :
    RuntimeEditorTab(tabManager, DockerBundle.message("DockerPortBindingRuntimeEditor.name")) {
    override fun createEditorNow(inspection: DockerAgentContainerInspection): DockerRuntimeEditorBase =
      DockerPortBindingRuntimeEditor(inspection as DockerAgentContainerConfig,
                                     DockerRuntimeEditorBase.ConfigApplier(this::onEditorSave))
  }

  private class ContainerVolumesTab(tabManager: ITabManager) :
    RuntimeEditorTab(tabManager, DockerBundle.message("DockerVolumeBindingsRuntimeEditor.name")) {
    /**
     * Only the volumes editor also receives the server from the deployment's connection.
     */
    override fun createEditorNow(inspection: DockerAgentContainerInspection): DockerRuntimeEditorBase =
      DockerVolumeBindingsRuntimeEditor(inspection as DockerAgentContainerConfig,
                                        DockerRuntimeEditorBase.ConfigApplier(this::onEditorSave),
                                        deployment.connection.server)
  }
}
