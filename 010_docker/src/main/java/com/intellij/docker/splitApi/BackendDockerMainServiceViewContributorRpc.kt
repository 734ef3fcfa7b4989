/*
 * Handles two service-view requests from the client: adding a default Docker server for a new
 * user, and opening connections to Docker servers marked as connected. Both act through the global
 * server manager, and the second also uses the project's runtimes manager.
 */
package com.intellij.docker.splitApi

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.DockerCloudType
import com.intellij.docker.DockerServerRuntimesManager
import com.intellij.docker.utils.DockerUtils
import com.intellij.openapi.application.ConfigImportHelper
import com.intellij.openapi.options.advanced.AdvancedSettings
import com.intellij.platform.project.ProjectId
import com.intellij.platform.project.findProjectOrNull
import com.intellij.remoteServer.configuration.RemoteServersManager
import com.intellij.util.PlatformUtils

internal class BackendDockerMainServiceViewContributorRpc : DockerMainServiceViewContributorRpc {
  override suspend fun addDefaultServerAfterServiceViewOpeningIfNeeded() {
    // The empty check means this adds a server only when no Docker server exists yet, so opening
    // the view again does not add a second default.
    if (PlatformUtils.isIdeaUltimate() && ConfigImportHelper.isNewUser() &&
        RemoteServersManager.getInstance().getServers(DockerCloudType.getInstance()).isEmpty()) {
      RemoteServersManager.getInstance().addServer(RemoteServersManager.getInstance().createServer(DockerCloudType.getInstance()))
    }
  }

  override suspend fun connectToKnownDockerServers(projectId: ProjectId) {
    val project = projectId.findProjectOrNull() ?: return
    // With this advanced setting off, no connection is opened here, even for servers whose
    // configuration is marked connected.
    if (AdvancedSettings.getBoolean("docker.connect.automatically")) {
      val serversToConnect = DockerUtils.getDockerServers().asSequence()
        .filter { (it.configuration as DockerCloudConfiguration).connected }
      serversToConnect.forEach { server ->
        DockerServerRuntimesManager.getInstance(project).getOrCreateConnection(server)
      }
    }
  }
}
