/*
 * Builds a devcontainer inside a build strategy's context and runs its lifecycle commands. The
 * strategy supplies the config and working directory, and DevcontainerFromModelBuilder creates the
 * container. For git-sourced builds, the workspace folder is handed to the non-root user. The
 * lifecycle commands then run in order in a coroutine on the agent's scope, and the caller waits
 * only until the stage named by waitFor is reached. After that, the config file is uploaded,
 * default directories are created and post-build steps run.
 */
package com.intellij.docker.agent.devcontainers

import com.intellij.docker.agent.DockerAgent
import com.intellij.docker.agent.DockerAgentPathMapper
import com.intellij.docker.agent.devcontainers.buildStrategy.BuildDevcontainerWithSourcesFromGit
import com.intellij.docker.agent.devcontainers.buildStrategy.DevcontainerBuildStrategy
import com.intellij.docker.agent.devcontainers.model.DevcontainerProperties
import com.intellij.docker.agent.remote.await
import com.intellij.docker.agent.remote.execCommandAsRoot
import com.intellij.docker.agent.terminal.pipe.DockerMessagesPrinter.Companion.messagesPrinter
import com.intellij.docker.agent.terminal.pipe.DockerTerminalPipe
import com.intellij.docker.agent.util.safeCatching
import io.ktor.util.logging.error
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch

object DevcontainerBuildingFacade {
  private val logger = logger<DevcontainerBuildingFacade>()

  suspend fun buildDevcontainer(agent: DockerAgent,
                                strategy: DevcontainerBuildStrategy,
                                pathMapper: DockerAgentPathMapper): Devcontainer = strategy.withBuildContext { buildContext ->
    val devcontainerJsonModel = buildContext.config.devcontainerJsonModel
    val messagesPrinter = coroutineContext.messagesPrinter
    // With no printer in the coroutine context, the launched commands get an empty context and
    // produce no terminal output.
    val pipe = messagesPrinter?.let { DockerTerminalPipe.WithTty.asPipe(it) }
    val devcontainerBuilder = DevcontainerFromModelBuilder.createFor(buildContext.config)
    val devcontainer = devcontainerBuilder.buildDevcontainer(agent, buildContext.workingDir, pathMapper)
    if (strategy is BuildDevcontainerWithSourcesFromGit) {
      (devcontainerJsonModel.remoteUser ?: devcontainer.agentContainer.info?.user)
        .takeIf { it != "root" }
        ?.let { user ->
          val sources = devcontainerJsonModel.workspaceFolder!!
          // Ownership failures are logged rather than thrown, so the build continues.
          safeCatching {
            devcontainer.agentContainer.execCommandAsRoot(arrayOf("chown", "-R", user, sources)).await()
            devcontainer.agentContainer.execCommandAsRoot(arrayOf("chgrp", "-R", user, sources)).await()
          }.onFailure { logger.error(it) }
        }
    }

    // Completed at the waitFor stage; completing it again later is a no-op, so the later checks
    // and the finally block cannot change that outcome.
    val initializationPromise = CompletableDeferred<Unit>()
    agent.scope.launch(pipe ?: EmptyCoroutineContext) {
      try {
        devcontainerJsonModel.onCreateCommand?.let {
          executeIn(it, devcontainer)
        }
        // Example: with waitFor = onCreateCommand, the caller resumes after onCreateCommand, while
        // updateContentCommand, postCreateCommand and postStartCommand keep running in the
        // background.
        val waitFor = devcontainerJsonModel.waitFor ?: DevcontainerProperties.WaitFor.updateContentCommand
        if (waitFor == DevcontainerProperties.WaitFor.onCreateCommand) {
          initializationPromise.complete(Unit)
        }

        devcontainerJsonModel.updateContentCommand?.let {
          executeIn(it, devcontainer)
        }
        if (waitFor == DevcontainerProperties.WaitFor.updateContentCommand) {
          initializationPromise.complete(Unit)
        }

        devcontainerJsonModel.postCreateCommand?.let {
          executeIn(it, devcontainer)
        }
        // Any `waitFor` value other than postStartCommand is released here at the latest
        if (waitFor == DevcontainerProperties.WaitFor.postCreateCommand ||
            waitFor != DevcontainerProperties.WaitFor.postStartCommand) {
          initializationPromise.complete(Unit)
        }

        devcontainerJsonModel.postStartCommand?.let {
          executeIn(it, devcontainer)
        }
      }
      finally {
        // Releases the caller even if a command throws or the coroutine is cancelled, and this is
        // also where waitFor = postStartCommand is released.
        initializationPromise.complete(Unit)
      }
    }

    initializationPromise.await()

    uploadConfigFile(devcontainer, devcontainerJsonModel)

    DevcontainerPaths.createDefaultDevcontainerDirs(devcontainer)

    // Post-build failures are logged, and the devcontainer is still returned.
    safeCatching { postBuildSteps(devcontainer) }.onFailure { logger.error(it) }

    devcontainer
  }
}
