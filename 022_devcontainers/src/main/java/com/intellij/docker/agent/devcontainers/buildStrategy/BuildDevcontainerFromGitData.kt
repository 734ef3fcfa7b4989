/*
 * Prepares a devcontainer model for a container whose sources come from a Git repository.
 * Subclasses read a model and pass it through gitAwareModelPreparation. That step puts the sources
 * under defaultRemoteDir in a folder named after the repository and normalizes the model against
 * the host environment. It can then mount a volume from GitRepoSourcesProvider at that folder, and
 * it labels the resulting workspace and sources paths.
 */
package com.intellij.docker.agent.devcontainers.buildStrategy

import com.intellij.docker.agent.DockerAgent
import com.intellij.docker.agent.DockerAgentVolume
import com.intellij.docker.agent.asMount
import com.intellij.docker.agent.devcontainers.DevcontainerJsonModel
import com.intellij.docker.agent.devcontainers.appendLabels
import com.intellij.docker.agent.util.nullize
import com.intellij.docker.agent.util.toJson
import com.intellij.docker.agent.util.toSystemIndependentName

import java.nio.file.Paths

abstract class BuildDevcontainerFromGitData(
  private val devcontainerId: String,
  existingCacheVolume: DockerAgentVolume?,
  private val agent: DockerAgent,
  private val gitData: DevcontainerBuildStrategy.GitData,
  private val sourcesProvider: GitRepoSourcesProvider,
  defaultRemoteDir: String,
) : DevcontainerBuildStrategy(devcontainerId, existingCacheVolume, agent, defaultRemoteDir) {
  /**
   * The initial-model label is added first, so it records the input before the name default and
   * normalization. For example, a URL ending in /org/repo.git with defaultRemoteDir /workspaces
   * gives the sources folder /workspaces/repo.
   */
  protected suspend fun gitAwareModelPreparation(from: DevcontainerJsonModel): DevcontainerJsonModel {
    val modelWithName = from
      .appendLabels("com.intellij.devcontainer.initial.model" to from.toJson())
      .let { it.copy(name = it.name.nullize() ?: computeProjectName(gitData)) }
    val sourcesFolder = "$defaultRemoteDir/${computeProjectName(gitData)}"
    val normalizedModel = modelWithName.let {
      // Host and target sources paths both point at the same sources folder under
      // defaultRemoteDir.
      val normalizer = DevcontainerJsonModel.ModelNormalizer(
        devcontainerId = devcontainerId,
        hostEnv = agent.cliFacade.fetchHostEnvs(),
        sourcesMountHostPath = Paths.get(sourcesFolder),
        sourcesMountTargetPath = Paths.get(sourcesFolder),
      )
      normalizer.normalizeModel(it)
    }
    // Falls back to a folder derived from the Git data's model path, then to an empty string. An
    // empty string makes the project path equal the sources folder, e.g. /workspaces/repo.
    val workspaceFolder = normalizedModel.workspaceFolder
                          ?: computeWorkspaceFolderFromModelPath(gitData)
                          ?: ""
    // The workspace folder is resolved under the sources folder and converted to forward slashes,
    // so the model field and the workspace label hold the same string.
    val remoteProjectPath = Paths.get(sourcesFolder, workspaceFolder).toString().toSystemIndependentName()
    return normalizedModel
      .copy(workspaceFolder = remoteProjectPath)
      .let {
        // With no volume, the model keeps whatever workspaceMount normalization produced. With a
        // volume, that volume is mounted at the sources folder.
        val devcontainerCacheVolume = sourcesProvider.provideSourcesVolume()
        if (devcontainerCacheVolume != null) it.copy(workspaceMount = devcontainerCacheVolume.asMount(sourcesFolder)) else it
      }
      .appendLabels("com.intellij.devcontainer.workspace.path" to remoteProjectPath)
      .appendLabels("com.intellij.devcontainer.sources.path" to sourcesFolder)
  }

  /**
   * Supplies the volume holding the repository sources, or null to leave the workspace mount as
   * normalized.
   */
  fun interface GitRepoSourcesProvider {
    suspend fun provideSourcesVolume(): DockerAgentVolume?
  }
}
