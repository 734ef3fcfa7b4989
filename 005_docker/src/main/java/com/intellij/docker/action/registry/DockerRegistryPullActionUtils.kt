/*
 * Pulls a repository or a single tag from a Docker registry, chosen by a tree node id, into a new
 * terminal. The node is resolved to its repository, panel and optional tag name. A server is then
 * chosen and the terminal attached to the panel on the EDT, and only after that is a server
 * connection obtained. The pull itself is launched on the shared main coroutine scope, so this
 * suspend function returns without waiting for it.
 */
package com.intellij.docker.action.registry

import com.intellij.docker.DockerMainCoroutineScopeHolder
import com.intellij.docker.DockerServerRuntimesManager
import com.intellij.docker.agent.terminal.pipe.DockerTerminalPipe
import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.registry.DockerRegistryConfiguration
import com.intellij.docker.splitApi.registry.DockerRegistryLookup
import com.intellij.docker.ui.utils.createTerminal
import com.intellij.docker.utils.DockerUtils
import com.intellij.docker.view.registry.node.DockerRegistryRoot
import com.intellij.docker.view.registry.node.DockerRegistryTagNode
import com.intellij.docker.view.registry.node.DockerRepositoryNode
import com.intellij.openapi.application.EDT
import com.intellij.platform.project.ProjectId
import com.intellij.platform.project.findProjectOrNull
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object DockerRegistryPullActionUtils {
  suspend fun executeDockerRegistryPullAction(projectId: ProjectId, selectedNodeId: String, registryId: String) {
    val project = projectId.findProjectOrNull() ?: return
    val registryRoot: DockerRegistryRoot = DockerRegistryLookup.findDockerRegistryRootById(registryId) ?: return
    val tagNode: DockerRegistryTagNode? = DockerRegistryLookup.findTagNodeById(registryRoot, selectedNodeId)
    val repositoryNode: DockerRepositoryNode? = DockerRegistryLookup.findRepositoryNodeById(registryRoot, selectedNodeId)
    // The same id is tried as a tag node and as a repository node; if it matches neither, the
    // action ends here.
    if(tagNode == null && repositoryNode == null) return
    val registry: DockerRegistryConfiguration = registryRoot.configuration
    // A repository node takes precedence; otherwise the tag's repository is used.
    val repository = repositoryNode?.repository ?: tagNode?.tag?.repository ?: return
    val panel = tagNode?.panel ?: repositoryNode?.panel
    val tagName = tagNode?.tag?.name
    val registryAddress = repository.namespace.registry.addresses
    val namespace = repository.namespace.name
    val address = repository.namespace.registry.addresses.registryAddress.address
    // A tag pull appends the tag name to the repository form, e.g. tag latest adds ":latest" at
    // the end.
    val debugId = if (tagName == null) {
      "RegistryRepo:${registryAddress}:${namespace}:${repository}"
    }
    else "RegistryTag:${registryAddress}:${namespace}:${repository}:${tagName}"

    val servers = DockerUtils.getDockerServers()
    // A null server ends the action before any terminal is created.
    val server = withContext(Dispatchers.EDT) { findServer(servers, project) } ?: return
    val pipe = DockerTerminalPipe.WithTty(DockerMainCoroutineScopeHolder.getInstance().scope)
      .setShowCursor(false)
    val terminal = createTerminal(pipe, debugId, project)
    withContext(Dispatchers.EDT) {
      attachTerminal(panel, terminal)
    }
    val connection = DockerServerRuntimesManager.getInstance(project)
      .getOrCreateConnection(server)
    // The connecting notice is printed only while the connection is still pending.
    if (!connection.isDone) {
      pipe.printInfo(DockerBundle.message("DockerRegistryServiceViewContributor.connecting.message"))
    }
    val taskName = if (tagName == null) {
      DockerBundle.message("DockerRegistryServiceViewContributor.pull.repository.task")
    }
    else {
      DockerBundle.message("DockerTargetPullImageStep.description")
    }

    val scope = DockerMainCoroutineScopeHolder.getInstance()
    // The pull is launched rather than awaited, so it keeps running after this call returns.
    scope.launch {
      runPullTask(
        pipe,
        project,
        taskName,
        connection,
        registryAddress,
        registry,
        address,
        namespace,
        repository,
        tagName
      )
    }

  }
}
