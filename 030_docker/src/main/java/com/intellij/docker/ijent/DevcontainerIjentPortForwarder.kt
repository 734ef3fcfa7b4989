/*
 * Forwards the ports listed in a devcontainer's host config to the local machine, but only when
 * the project runs on a Docker eel machine. forwardPorts reads the host config and parses each
 * entry as "port" or "host:port". For each entry it picks the eel API of the main container, or of
 * the compose service the host names. It then opens a local tunnel in the project's
 * port-forwarding coroutine scope and records the port in a DevcontainerPortModel stored on the
 * project. Bad ports and unknown services are raised as UserError and end in a notification.
 */
package com.intellij.docker.ijent

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.agent.devcontainers.Devcontainer
import com.intellij.docker.agent.devcontainers.Devcontainer.Companion.asDevcontainer
import com.intellij.docker.agent.util.getComposeData
import com.intellij.docker.agent.util.safeCatching
import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.ui.utils.dockerNotification
import com.intellij.notification.NotificationType
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsSafe
import com.intellij.platform.eel.EelApi
import com.intellij.platform.eel.EelTunnelsApi
import com.intellij.platform.eel.provider.getEelDescriptor
import com.intellij.platform.eel.provider.getEelMachine
import com.intellij.platform.eel.provider.utils.IjentTunnelsUtil
import com.intellij.remoteServer.configuration.RemoteServer
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.annotations.Nls

internal object DevcontainerIjentPortForwarder {
  suspend fun forwardPorts(project: Project) {
    val eelMachine = project.getEelMachine()
    if (eelMachine !is DockerEelMachine) {
      return
    }
    val mainEelApi: EelApi = eelMachine.toEelApi(project.getEelDescriptor())
    val server: RemoteServer<DockerCloudConfiguration> = eelMachine.getRunningServerAndContainer().first
    val model = DevcontainerPortModel()
    val devcontainer = eelMachine.computeContainer().asDevcontainer() ?: return
    // A failed read is reported but not rethrown, so getOrNull yields null, no ports are
    // forwarded, and an empty model is still stored on the project.
    val hostConfig = safeCatching { devcontainer.readHostConfig() }.onFailure { e ->
      showError(e, DockerBundle.message("devcontainer.notification.failed.to.read.configuration", "/.jbdevcontainer/config/JetBrains/host-config.json", e::class.simpleName))
    }
    try {
      // Only the first component of each entry is used; the second is ignored.
      hostConfig.getOrNull()?.forwardPorts?.forEach { (jetbrainsContainerPort, _) ->
        val port = jetbrainsContainerPort.toHostPort()
        val eelApi = getEelApi(port.host, server, devcontainer, project.service<PortForwardingCoroutineService>().coroutineScope, mainEelApi)
        logger.info("Forwarding port from ${port.host ?: "default"}:${port.port} for ${eelApi.descriptor.name}")
        forwardPort(project, eelApi, port.port)
        model.ports += port
      }
      project.putUserData(DevcontainerPortModel.projectKey, model)
    }
    catch (e: UserError) {
      showError(e, e.message)
    }
  }

  private fun forwardPort(project: Project, eelApi: EelApi, portNumber: UShort) {
    // The same port number serves both as the local listening port and as the port of the remote
    // target.
    val hostAddress = EelTunnelsApi.HostAddress.Builder(portNumber).build()
    val coroutineScope = project.service<PortForwardingCoroutineService>().coroutineScope
    IjentTunnelsUtil.forwardLocalPort(coroutineScope, eelApi.tunnels, portNumber.toInt(), hostAddress)
  }

  // Accepts either "port" or "host:port"
  private fun String.toHostPort(): DevcontainerPort {
    // The limit of 2 splits at the first colon only, so "db:5432" gives host "db" and port "5432",
    // while "8080" gives no host.
    val split = split(':', limit = 2)
    val hostText = if (split.size == 1) null else split[0]
    val portText = if (split.size == 1) split[0] else split[1]
    // Non-numeric text or values above 65535, such as "70000", fail toUShortOrNull and become a
    // UserError.
    val port = portText.toUShortOrNull() ?: throw UserError(DockerBundle.message("devcontainer.notification.invalid.port.number", portText))
    return DevcontainerPort(hostText, port)
  }

  private suspend fun getEelApi(
    host: @NlsSafe String?,
    server: RemoteServer<DockerCloudConfiguration>,
    devcontainer: Devcontainer,
    coroutineScope: CoroutineScope,
    defaultEelApi: EelApi,
  ): EelApi {
    // With no host, the port is forwarded through the main container's eel API.
    if (host == null) return defaultEelApi
    // The first container whose compose service name equals the host wins; a failure of
    // obtainContainers is rethrown by getOrThrow and is not caught as a UserError.
    val container = devcontainer.agent.obtainContainers().getOrThrow().find {
      it.getComposeData()?.service == host
    } ?: throw UserError(DockerBundle.message("devcontainer.notification.compose.service.not.found", host))
    val eelDescriptor = container.getEelDescriptor(server)
    return container.createIjentSession(server, coroutineScope).getIjentInstance(eelDescriptor)
  }

  private class UserError(message: @Nls String) : Exception(message)

  private fun showError(t: Throwable, message: @Nls String?) {
    /**
     * In unit-test mode the failure is logged as an error instead of shown as a notification.
     */
    if (ApplicationManager.getApplication().isUnitTestMode) {
      logger.error(t)
    }
    else {
      dockerNotification(message ?: "Unknown error", NotificationType.ERROR)
      logger.warn(t)
    }
  }

  private val logger: Logger = logger<DevcontainerIjentPortForwarder>()
}
