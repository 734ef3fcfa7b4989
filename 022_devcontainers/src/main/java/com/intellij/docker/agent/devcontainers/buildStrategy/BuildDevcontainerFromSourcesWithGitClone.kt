/*
 * Builds the initial context for a Git-backed devcontainer from a local model file. The file is
 * parsed, run through the shared Git-aware preparation, tagged with the model file's path, and
 * paired with workingDir as the build directory.
 */
package com.intellij.docker.agent.devcontainers.buildStrategy

import com.intellij.docker.agent.DockerAgent
import com.intellij.docker.agent.DockerAgentVolume
import com.intellij.docker.agent.devcontainers.DevcontainerJsonModel
import com.intellij.docker.agent.devcontainers.appendLabels

import java.io.File

internal class BuildDevcontainerFromSourcesWithGitClone(
  devcontainerId: String,
  existingCacheVolume: DockerAgentVolume?,
  agent: DockerAgent,
  gitData: DevcontainerBuildStrategy.GitData,
  sourcesProvider: BuildDevcontainerFromGitData.GitRepoSourcesProvider,
  private val modelFile: File,
  private val workingDir: File,
  defaultRemoteDir: String,
) : BuildDevcontainerFromGitData(devcontainerId, existingCacheVolume, agent, gitData, sourcesProvider, defaultRemoteDir) {
  override suspend fun provideInitialBuildContext(): BuildContext {
    // The model-file label is appended after preparation, so it does not appear inside the
    // initial-model JSON label.
    val model = modelFile.readText().let { DevcontainerJsonModel.fromString(it) }
      .let { gitAwareModelPreparation(it) }
      .appendLabels("com.intellij.devcontainer.model.file" to modelFile.path)
    return BuildContext(workingDir, model)
  }
}
