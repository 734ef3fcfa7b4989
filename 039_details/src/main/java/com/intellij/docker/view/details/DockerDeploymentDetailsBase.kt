package com.intellij.docker.view.details

import com.intellij.openapi.project.Project
import com.intellij.remoteServer.runtime.Deployment
import javax.swing.JComponent

/**
 * The details of a deployment node: the tabs that [createTabs] makes, on first use of [component].
 */
abstract class DockerDeploymentDetailsBase(val project: Project, val deployment: Deployment) {
  abstract fun createTabs(): TabManagerImpl

  val component: JComponent by lazy { createTabs().contentManager.component }
}
