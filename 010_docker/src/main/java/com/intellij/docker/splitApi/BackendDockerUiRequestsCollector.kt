/*
 * Project-level service that ties the request collection logic of DockerUiRequestsCollectorBase to
 * one project; getInstance fetches it for that project.
 */
package com.intellij.docker.splitApi

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project

@Service(Service.Level.PROJECT)
class BackendDockerUiRequestsCollector(override val project: Project) : DockerUiRequestsCollectorBase() {
  companion object {
    fun getInstance(project: Project): BackendDockerUiRequestsCollector = project.getService(BackendDockerUiRequestsCollector::class.java)
  }
}
