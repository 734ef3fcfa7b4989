/*
 * Builds and prepares a devcontainer configuration, leaving where the sources and initial model
 * come from to subclasses. `withBuildContext` takes the id and context from
 * `provideInitialBuildContext` and removes any earlier devcontainer with that id. It then builds
 * the base image and an optional UID image, and merges metadata from the image label into the
 * model. Next it applies the container user, environment and features, normalizes the model, and
 * adds the shared agent volume, a config path variable and labels. The caller's block runs on a
 * copy of the context holding the final config, and both cleanup callbacks run afterwards.
 */
package com.intellij.docker.agent.devcontainers.buildStrategy

import com.intellij.docker.agent.DockerAgent
import com.intellij.docker.agent.asMount
import com.intellij.docker.agent.devcontainers.DevcontainerBuildConfig
import com.intellij.docker.agent.devcontainers.DevcontainerFromModelBuilder
import com.intellij.docker.agent.devcontainers.DevcontainerJsonModel
import com.intellij.docker.agent.devcontainers.DevcontainerUIDUpdater
import com.intellij.docker.agent.devcontainers.DevcontainersSharedVolume
import com.intellij.docker.agent.devcontainers.DockerComposeDevcontainer
import com.intellij.docker.agent.devcontainers.appendContainerEnvs
import com.intellij.docker.agent.devcontainers.appendLabels
import com.intellij.docker.agent.devcontainers.appendMounts
import com.intellij.docker.agent.devcontainers.feautures.setupFeatures
import com.intellij.docker.agent.devcontainers.getDynamicProperties
import com.intellij.docker.agent.devcontainers.merge.mergeWithImageMetadata
import com.intellij.docker.agent.devcontainers.model.DevcontainerImageMetadataModel
import com.intellij.docker.agent.i18n.DockerAgentBundle
import com.intellij.docker.agent.terminal.pipe.DockerMessagesPrinter
import com.intellij.docker.agent.util.getSystemIndependentPathString
import com.intellij.docker.agent.util.toJson

import java.nio.file.Path

import kotlin.coroutines.coroutineContext

/**
 * Strategy for building devcontainer: local files, remote git clone, template, etc
 */
internal abstract class DevcontainerBuildStrategy(private val agent: DockerAgent, protected val defaultRemoteDir: String) {
  /**
   * Returns the devcontainer id paired with the starting context; the id is used both to find a
   * previous devcontainer and as the value of the id label.
   */
  protected abstract suspend fun provideInitialBuildContext(): Pair<String, BuildContext>

  suspend fun <T> withBuildContext(block: suspend (buildContext: BuildContext) -> T): T {
    val (devcontainerId, buildContext) = provideInitialBuildContext()
    var config = buildContext.config

    // if devcontainer already exists, remove it before rebuilding
    val prev = findPrevDevcontainer(agent, devcontainerId)
    if (prev != null) {
      DockerMessagesPrinter.getMessagesPrinter(coroutineContext)?.printInfo(DockerAgentBundle.message("DevContainerPreparation.remove.previous"))
      if (prev is DockerComposeDevcontainer) {
        prev.deleteOnlyDevcontainer()
      }
      else {
        prev.delete()
      }
    }

    val builder = DevcontainerFromModelBuilder.createFor(config, this)
    val baseImage = builder.buildImage(agent, buildContext.workingDir)

    val imageAsMetadata = DevcontainerUIDUpdater(agent).buildUidImage(baseImage, config)
    // The image name falls back in order: the UID image's name, then the image named in the model,
    // then the built image's id.
    val usedImage = imageAsMetadata?.image ?: baseImage
    val usedImageName = imageAsMetadata?.let { it.imageName }
                        ?: config.devcontainerJsonModel.image
                        ?: usedImage.imageId

    // Writing the chosen name back into the model makes the later steps refer to the image
    // actually used rather than the one originally requested.
    config = config.copy(
      devcontainerJsonModel = config.devcontainerJsonModel.copy(image = usedImageName)
    )

    config = config.appendLabels("com.intellij.devcontainer.id" to devcontainerId)

    val envs = agent.cliFacade.fetchHostEnvs()
    // The initial context must already have a workspace folder in its model; otherwise `error`
    // throws `IllegalStateException` before anything is merged.
    val workspaceFolder = config.devcontainerJsonModel.workspaceFolder ?: error("Workspace folder should be initialized before")
    val normalizer = DevcontainerJsonModel.ModelNormalizer(devcontainerId,
                                                           envs,
                                                           buildContext.sourcesPath,
                                                           workspaceFolder)


    // get metadata from image and devcontainer config
    val metadata = usedImage.image.labels?.get("devcontainer.metadata")?.let {
      DevcontainerImageMetadataModel.fromString(it)
    }
    // Metadata is merged only when the image carries the `devcontainer.metadata` label; otherwise
    // the config is kept unchanged.
    config = metadata?.let { mergeWithImageMetadata(config, it) } ?: config

    // The remote user falls back to the image's user when `computeContainerUser` returns null. In
    // the env map, model entries override image entries with the same key, because the right-hand
    // map wins in `+`.
    val model = config.devcontainerJsonModel

    // container user
    val containerUser = computeContainerUser(model, agent, buildContext.workingDir)

    // container envs
    val containerEnvs = model.containerEnv ?: emptyMap()

    // image config
    config = config.copy(
      devcontainerJsonModel = model.copy(
        remoteUser = containerUser ?: usedImage.user,
        containerEnv = usedImage.env + containerEnvs, // Provide all envs to devcontainer config
      )
    )


    // devcontainer features
    val featuresContext = setupFeatures(config, usedImage, agent, buildContext.workingDir)
    // Normalization runs on the config returned by `setupFeatures`, so values contributed by
    // features are normalized as well.
    config = featuresContext.config.copy(
      devcontainerJsonModel = normalizer.normalizeModel(featuresContext.config.devcontainerJsonModel)
    )


    // append mount with devcontainers agent files
    val volume = DevcontainersSharedVolume.getOrCreateSharedVolume(agent)
    // The shared volume is reused if it already exists, and it is mounted at a fixed path inside
    // the container.
    val sourcesMount = volume.asMount("/.jbdevcontainer/JetBrains/RemoteDev/dist")
    config = config.copy(
      devcontainerJsonModel = config.devcontainerJsonModel.appendMounts(sourcesMount)
    )

    // use IDE-private path for config
    config = config.copy(
      devcontainerJsonModel = config.devcontainerJsonModel.appendContainerEnvs("DEVCONTAINER_CONFIG_PATH" to "/.jbdevcontainer/config/JetBrains/host-config.json")
    )

    // The serialized dynamic properties come from the initial model in `buildContext.config`, not
    // from the merged and normalized config built above.
    config = config.appendLabels("com.intellij.devcontainer.model" to
      buildContext.config.devcontainerJsonModel.getDynamicProperties().toJson())

    // override config in build context
    val ctx = buildContext.copy(
      config = config
    )

    // clean up requires to be called after the job
    return try {
      // The block receives a copy carrying the final config. The `finally` clause runs feature
      // cleanup before context cleanup, even when the block throws.
      block(ctx)
    }
    finally {
      featuresContext.cleanup()
      buildContext.cleanup()
    }
  }

  /**
   * The default does nothing; subclasses may override it.
   */
  protected open suspend fun onFinish(buildContext: BuildContext) {}

  /// DTOs /////////////////////////////////////////////////////

  /**
   * Provide project sources directory and directory to store devcontainer temp files
   */
  interface TemplateProvider {
    suspend fun createTemplateDirectories(workingDir: Path): Path?
  }

  data class GitData(val url: String, val branch: String, val modelPath: String? = null) {
    companion object {
      /**
       * Strips a trailing `.git` and keeps the text after the last slash, for example
       * `org/repo.git` gives `repo`.
       */
      fun GitData.computeProjectName(): String = url.removeSuffix(".git").substringAfterLast("/")
    }
  }

  data class LocalBuildData(val modelFile: Path, val sourcesDir: Path, val mount: Boolean) {
    // model path inside remote container
    // path has original separators as on host machine Win/Linux
    fun resolveRemoteModelPath(remoteSourcesDir: String): String {
      // For example, sources dir `/p` with model `/p/.devcontainer/devcontainer.json` and remote
      // dir `/workspaces/p` gives `/workspaces/p/.devcontainer/devcontainer.json`.
      val modelPath = sourcesDir.relativize(modelFile).normalize()
      val normalizedModelPath = getSystemIndependentPathString(modelPath)
      return "$remoteSourcesDir/$normalizedModelPath"
    }
  }

  /**
   * The cleanup callback defaults to a no-op and is invoked by `withBuildContext` after the
   * caller's block finishes.
   */
  data class BuildContext(
    val sourcesPath: Path,
    val workingDir: Path,
    val config: DevcontainerBuildConfig,
    val cleanup: suspend () -> Unit = {})
}
