// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.host

import com.intellij.docker.DockerServerRuntimeInstance
import com.intellij.docker.agent.cli.Cli
import com.intellij.docker.agent.devcontainers.DevcontainerCreator
import com.intellij.docker.agent.devcontainers.DevcontainerJsonModel
import com.intellij.docker.agent.devcontainers.DockerDevcontainerModelExtractor
import com.intellij.docker.agent.devcontainers.computeWorkspaceMount
import com.intellij.docker.agent.devcontainers.createDevcontainer
import com.intellij.docker.agent.devcontainers.resolveContextDir
import com.intellij.docker.agent.terminal.pipe.DockerTerminalPipe
import com.intellij.openapi.project.Project
import com.intellij.remoteServer.runtime.ServerConnectionManager
import com.intellij.remoteServer.runtime.ServerConnector
import com.intellij.remoteServer.runtime.deployment.ServerRuntimeInstance
import com.intellij.remoteServer.impl.runtime.log.DeploymentLogManagerImpl
import com.intellij.remoteServer.util.CloudLoggingHandlerImpl
import kotlinx.coroutines.runBlocking
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/**
 * What the dev containers' frontend (not in the plug-in) would do: `devcontainer SERVER FOLDER` creates the dev container
 * of a project folder (its `.devcontainer/devcontainer.json`, the folder bind-mounted under `/workspaces`);
 * `devcontainer SERVER GIT-URL BRANCH` fetches the branch's `.devcontainer` first (its terminal printed as
 * `[Terminal] ...`). The deployment prints as `[Deploy Log] ...`; the container as `[devcontainer] ID NAME`.
 */
object Devcontainers {
  @JvmStatic
  fun create(project: Project, server: String, folderOrUrl: String, branch: String?) {
    val instance = runtimeInstance(server)
    val agent = instance.agent
    val env = System.getenv()
    val (sourceDir, devcontainerDir, model) = if (branch == null) {
      val sourceDir = File(folderOrUrl).absoluteFile
      val devcontainerDir = File(sourceDir, DevcontainerCreator.DEFAULT_DEVCONTAINER_WORK_DIR)
      val file = File(devcontainerDir, DevcontainerCreator.DEVCONTAINER_FILE_NAME)
      Triple(sourceDir, devcontainerDir, DevcontainerJsonModel.fromString(file.readText(), env, sourceDir))
    }
    else {
      val pipe = DockerTerminalPipe.WithTty("Devcontainer")
      val result = try {
        runBlocking { DockerDevcontainerModelExtractor(folderOrUrl, branch, env, Cli()).extract(pipe, env) }
      }
      finally {
        pipe.text.lines().dropLastWhile { it.isEmpty() }.forEach { println("[Terminal] " + it.replace(Regex("\u001b\\[[0-9;?]*[a-zA-Z]"), "").trimEnd('\r')) }
      }
      result ?: throw IllegalStateException("no devcontainer model in $folderOrUrl $branch")
      Triple(result.workingDir.parentFile, result.workingDir, result.model)
    }
    // as the IDE's calls of the agent: an error the agent reports comes back from the executor
    val container = instance.agentTaskExecutor.execute {
      runBlocking {
        runCatching {
          agent.createDevcontainer(devcontainerDir, model.resolveContextDir(devcontainerDir), model,
                                   model.computeWorkspaceMount(sourceDir, "/workspaces"),
                                   CloudLoggingHandlerImpl(DeploymentLogManagerImpl(project, true)))
        }
      }
    }.getOrThrow()
    println("[devcontainer] ${container.containerId} ${container.containerName}")
  }

  private fun runtimeInstance(server: String): DockerServerRuntimeInstance {
    val connection = ServerConnectionManager.getInstance().connections.firstOrNull { it.server.name == server }
                     ?: throw IllegalArgumentException("no server $server")
    val instance = CompletableFuture<ServerRuntimeInstance<*>>()
    @Suppress("UNCHECKED_CAST")
    (connection as com.intellij.remoteServer.runtime.ServerConnection<Any?>).connectIfNeeded(object : ServerConnector.ConnectionCallback<Any?> {
      override fun connected(serverRuntimeInstance: ServerRuntimeInstance<Any?>) {
        instance.complete(serverRuntimeInstance)
      }

      override fun errorOccurred(errorMessage: String) {
        instance.completeExceptionally(IllegalStateException(errorMessage))
      }
    })
    return instance.get(60, TimeUnit.SECONDS) as DockerServerRuntimeInstance
  }
}
