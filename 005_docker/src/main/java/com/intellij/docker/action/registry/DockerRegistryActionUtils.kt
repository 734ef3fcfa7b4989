/*
 * Holds the helpers behind the registry tree's actions: adding a registry through a settings
 * dialog and announcing it, editing one, choosing a connection, showing a terminal in a panel, and
 * pulling images. The pull waits for the connection and builds the image name from the address,
 * namespace and repository. It then pulls each requested tag in turn through the engine's agent,
 * writes progress to a terminal pipe and stops at the first failure. The pipe is closed however
 * the pull ends.
 */
package com.intellij.docker.action.registry

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.DockerServerRuntimeInstance
import com.intellij.docker.agent.DockerAgentProgressCallback
import com.intellij.docker.agent.terminal.pipe.DockerTerminalPipe
import com.intellij.docker.registry.DockerAgentRepositoryConfigImpl
import com.intellij.docker.registry.DockerRegistryConfigurable
import com.intellij.docker.registry.DockerRegistryConfiguration
import com.intellij.docker.registry.DockerRegistryManager
import com.intellij.docker.registry.DockerRepositoryModel
import com.intellij.docker.splitApi.registry.DockerRegistryEventCollector
import com.intellij.docker.splitApi.registry.DockerRegistryLookup
import com.intellij.docker.splitApi.registry.toRegistryDto
import com.intellij.docker.view.registry.DockerRegistryProvider
import com.intellij.docker.view.registry.node.DockerRegistryRoot
import com.intellij.openapi.application.EDT
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.Project
import com.intellij.platform.project.ProjectId
import com.intellij.platform.project.findProjectOrNull
import com.intellij.remoteServer.configuration.RemoteServer
import com.intellij.remoteServer.impl.runtime.log.LoggingHandlerImpl
import com.intellij.remoteServer.runtime.ServerConnectionManager
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.future.await
import kotlinx.coroutines.withContext
import java.util.concurrent.CompletableFuture
import javax.swing.JPanel

object AddDockerRegistryActionUtils {
  suspend fun executeAddDockerRegistryAction(projectId: ProjectId) {
    // A project that has been closed in the meantime ends the action silently.
    val project = projectId.findProjectOrNull() ?: return
    val configuration = DockerRegistryConfiguration()
    // The dialog runs on the EDT, and editConfigurable returns true only when the user confirms
    // it, so a cancelled dialog adds nothing.
    val added = withContext(Dispatchers.EDT) {
      ShowSettingsUtil.getInstance().editConfigurable(project, DockerRegistryConfigurable(configuration, project, true))
    }
    if (!added) return
    DockerRegistryManager.getInstance().addRegistry(configuration)
    // The registry is already saved at this point; if no tree root exists for it, frontends are
    // simply not told.
    val registryRoot = DockerRegistryProvider.getProvider(configuration).getRegistryRoot(configuration) ?: return
    DockerRegistryEventCollector.getInstance().fireRegistryAdded(toRegistryDto(registryRoot))
  }
}

internal fun editRegistryOnEdt(project: Project, configuration: DockerRegistryConfiguration) {
  ShowSettingsUtil.getInstance().editConfigurable(project, DockerRegistryConfigurable(configuration, project, false))
}

/** The Docker connection to pull with: the first one connected, else the first one. */
internal fun findServer(servers: List<RemoteServer<DockerCloudConfiguration>>, project: Project): RemoteServer<DockerCloudConfiguration>? =
  servers.firstOrNull { ServerConnectionManager.getInstance().getConnection(it) != null } ?: servers.firstOrNull()

internal fun attachTerminal(panel: JPanel?, terminal: LoggingHandlerImpl) {
  // Clears the panel so that only the terminal is shown in it; a null panel makes both calls do
  // nothing.
  panel?.removeAll()
  panel?.add(terminal.component)
}

/** Pulls the tag, or every tag of the repository, through the connection's engine; the progress goes to the pipe. */
internal suspend fun runPullTask(pipe: DockerTerminalPipe, project: Project, taskName: String,
                                 connection: CompletableFuture<DockerServerRuntimeInstance>,
                                 registryAddress: DockerRegistryRoot.Addresses, registry: DockerRegistryConfiguration,
                                 address: String, namespace: String, repository: Any, tagName: String?) {
  try {
    val runtime = connection.await()
    pipe.printInfo(taskName)
    // Empty parts are dropped, so an address a, an empty namespace and a repository r give the
    // name a/r, not a//r.
    val name = listOf(address, namespace, repository.toString()).filter { it.isNotEmpty() }.joinToString("/")
    // Without a tag, the tags are read from the repository's nodes, found by registry name and
    // namespace/repository id; if the repository isn't found, the list is empty and nothing is
    // pulled.
    val tags = if (tagName != null) listOf(tagName)
    else DockerRegistryLookup.findRepositoryNodeById(registry.name, if (namespace.isEmpty()) "$repository" else "$namespace/$repository")
      ?.getTagNodes()?.map { it.tag.name }.orEmpty()
    for (tag in tags) {
      val model = DockerRepositoryModel().apply { this.registry = registry; this.repository = name; this.tag = tag }
      val done = CompletableDeferred<Boolean>()
      // The agent call is moved onto the IO dispatcher; its outcome comes back through the
      // callback into the deferred, which is awaited once the call returns.
      withContext(Dispatchers.IO) {
        runtime.agent.pullImage(DockerAgentRepositoryConfigImpl(model), object : DockerAgentProgressCallback {
          override fun step(message: String, current: Int, total: Int) = pipe.printInfo(message)
          override fun succeeded(message: String?) {
            pipe.printInfo(message ?: "$name:$tag pulled")
            done.complete(true)
          }
          override fun failed(message: String) {
            pipe.printInfo(message)
            done.complete(false)
          }
        })
      }
      // A failed tag stops the loop, so the tags after it are not pulled.
      if (!done.await()) break
    }
  }
  catch (e: Exception) {
    // Any exception, including a failed connection future rethrown by await, is written to the
    // pipe instead of being thrown.
    pipe.printInfo(e.message ?: e.toString())
  }
  finally {
    // Closed after success, failure or an early break alike, so the pipe's reader always sees the
    // end.
    pipe.close()
  }
}
