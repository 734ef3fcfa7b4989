/*
 * Builds the initial context for a devcontainer whose sources are a local directory bind-mounted
 * into the container. The model file is parsed and given a name and a default bind mount. It is
 * then normalized against the host environment and that mount, and labelled with its workspace and
 * sources paths.
 */
package com.intellij.docker.agent.devcontainers.buildStrategy

import com.intellij.docker.agent.DockerAgent
import com.intellij.docker.agent.DockerAgentVolume
import com.intellij.docker.agent.devcontainers.DevcontainerJsonModel
import com.intellij.docker.agent.devcontainers.appendLabels
import com.intellij.docker.agent.devcontainers.specifyWorkspaceFolderIfNull
import com.intellij.docker.agent.devcontainers.specifyWorkspaceMountIfNull
import com.intellij.docker.agent.settings.DockerMount
import com.intellij.docker.agent.util.nullize
import com.intellij.docker.agent.util.toJson
import com.intellij.docker.agent.util.toSystemIndependentName

import java.io.File
import java.nio.file.Paths

internal class BuildDevcontainerFromSourcesWithMount(
  private val devcontainerId: String,
  existingCacheVolume: DockerAgentVolume?,
  private val agent: DockerAgent,
  private val workingDir: File,
  private val modelFile: File,
  private val mount: File,
  defaultRemoteDir: String,
) : DevcontainerBuildStrategy(devcontainerId, existingCacheVolume, agent, defaultRemoteDir) {
  override suspend fun provideInitialBuildContext(): BuildContext {
    val model = modelFile.readText().let { DevcontainerJsonModel.fromString(it) }
    // The initial-model label holds the parsed file before any defaults. The name falls back to
    // the mounted directory's name.
    val modelWithName = model
      .appendLabels("com.intellij.devcontainer.initial.model" to model.toJson())
      .let { it.copy(name = it.name.nullize() ?: mount.name) }
    // Read from the raw model, before normalization. For example, mount /src/app with
    // defaultRemoteDir /workspaces gives /workspaces/app.
    val workspaceFolder = modelWithName.workspaceFolder.nullize() ?: "$defaultRemoteDir/${mount.name}"
    // The bind source is made system-independent, so a Windows host path is stored with forward
    // slashes like the target.
    val defaultMount = DockerMount(source = mount.absolutePath.toSystemIndependentName(),
                                   target = workspaceFolder,
                                   type = "bind")
    val preparedModel = modelWithName.let {
      val normalizer = DevcontainerJsonModel.ModelNormalizer(
        devcontainerId = devcontainerId,
        hostEnv = agent.cliFacade.fetchHostEnvs(),
        sourcesMountHostPath = defaultMount.source?.let { Paths.get(it) },
        sourcesMountTargetPath = Paths.get(defaultMount.target)
      )
      // The default mount and folder apply only where normalization left them null, so values set
      // in the model take precedence.
      normalizer.normalizeModel(it)
    }.specifyWorkspaceMountIfNull(defaultMount)
      .specifyWorkspaceFolderIfNull(defaultMount.target)
      .appendLabels("com.intellij.devcontainer.model.file" to modelFile.path)
    // The !! calls require a workspace folder and a mount source by this point. A model-supplied
    // workspaceMount without a source fails here with a NullPointerException.
    val labeledModel = preparedModel
      .appendLabels("com.intellij.devcontainer.workspace.path" to preparedModel.workspaceFolder!!,
                    "com.intellij.devcontainer.sources.path" to preparedModel.workspaceMount?.source!!)
    return BuildContext(workingDir, labeledModel)
  }
}
