/*
 * Builds a dev container whose sources already sit in a Docker volume cloned from git, by copying
 * the devcontainer model files out of that volume into a local temporary project directory.
 * provideInitialBuildContext sets the shared lateinit state first: sources volume, temp dir, then
 * project dir. Every helper here reads that state. Each volume access goes through a short-lived
 * helper container that mounts the volume at "/<projectName>". Any exception during setup deletes
 * the temp dir. On success, deleting it is left to the returned cleanup callback.
 */
package com.intellij.docker.agent.devcontainers.buildStrategy

import com.github.dockerjava.api.exception.NotFoundException
import com.intellij.docker.agent.DockerAgent
import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.docker.agent.DockerAgentVolume
import com.intellij.docker.agent.asMount
import com.intellij.docker.agent.devcontainers.DevcontainerJsonModel
import com.intellij.docker.agent.devcontainers.appendLabels
import com.intellij.docker.agent.devcontainers.execute
import com.intellij.docker.agent.i18n.DockerAgentBundle
import com.intellij.docker.agent.terminal.pipe.DockerMessagesPrinter
import com.intellij.docker.agent.terminal.pipe.executeWithTtyInfoIfPossible
import com.intellij.docker.agent.util.TarCompressionUtil.getTarEntries
import com.intellij.docker.agent.util.TarCompressionUtil.untar
import com.intellij.docker.agent.util.getSystemIndependentPathString
import com.intellij.docker.agent.util.nullize
import com.intellij.docker.agent.util.safeCatching
import com.intellij.docker.agent.util.toClientMount
import com.intellij.docker.agent.util.toJson
import com.intellij.docker.agent.util.toSystemIndependentName
import com.intellij.docker.agent.util.warn
import com.intellij.docker.agent.util.withTemporaryContainer
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.coroutines.coroutineContext
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.createTempDirectory
import kotlin.io.path.deleteRecursively
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.name
import kotlin.io.path.pathString
import kotlin.io.path.readText
import kotlin.io.path.walk
import kotlin.time.measureTime
import kotlin.time.measureTimedValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.future.await
import org.jetbrains.annotations.ApiStatus
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * BuildStrategy that
 * creates devcontainer from existed project volume with sources
 *
 */
@ApiStatus.Experimental
@OptIn(ExperimentalPathApi::class)
internal class BuildDevcontainerFromRemoteDataWithSourcesFromGit(
  private val agent: DockerAgent,
  sourcesProvider: GitRepoSourcesProvider,
  private val modelFileSelector: ModelFileSelector,
  private val gitData: GitData,
  private val templateProvider: TemplateProvider?,
  private val helperContainerTag: String,
  defaultRemoteDir: String
) : BuildDevcontainerWithSourcesFromGit(agent, gitData, sourcesProvider, defaultRemoteDir) {

  /**
   * Root of the local copy; assigned in provideInitialBuildContext and deleted by the returned
   * cleanup or the catch block.
   */
  private lateinit var tempDir: Path

  /**
   * Local mirror of the volume root, tempDir/projectName; copyFile and resolveRemotePath resolve
   * every path against it, so it must be set before they run.
   */
  private lateinit var projectDir: Path

  /**
   * Mounted into every helper container, so withHelperContainer fails if called before this is
   * assigned.
   */
  private lateinit var sourcesVolume: DockerAgentVolume

  /**
   * Also used as the mount point "/<projectName>" inside helper containers, so remote paths become
   * "/<projectName>/<relative path>".
   */
  private val projectName: String = GitData.computeProjectName(gitData)
  
  override suspend fun provideInitialBuildContext(): Pair<String, BuildContext> {
    // The volume is resolved first because extracting model files below starts helper containers
    // that mount it.
    sourcesVolume = getSourcesVolume() ?: error("Cannot find volume with sources for build")
    // Created outside the try, so a failure here leaves nothing to delete.
    tempDir = withContext(Dispatchers.IO) {
      createTempDirectory()
    }
    try {

    projectDir = tempDir.resolve(projectName)

    val (modelFiles, modelFilesExtractionTime) = measureTimedValue {
      extractModelFilesFromVolume()
    }

    logger.info("Model files extraction time: $modelFilesExtractionTime")

    // With no readable model file and a template provider available, a template is generated
    // locally and pushed into the volume. Otherwise the selector picks one of the extracted files
    // and its build context is copied out of the volume too.
    val (modelFileRemotePath, modelFileLocalPath, model) = when {
      modelFiles.isEmpty() && templateProvider != null -> {
        val modelFileFromTemplate = templateProvider.createTemplateDirectories(projectDir)
        val templateWorkingDir = modelFileFromTemplate.parent
        // The template's directory is copied into the volume under the fixed name ".devcontainer",
        // so its model file must live in a folder with exactly that name.
        check(templateWorkingDir.name == ".devcontainer")
        copyFileToVolume(templateWorkingDir, ".devcontainer")
        // if we have created template, just use the model from it
        ModelFile(this.resolveRemotePath(modelFileFromTemplate.toString(), modelFileFromTemplate),
                  modelFileFromTemplate,
                  DevcontainerJsonModel.fromString(modelFileFromTemplate.readText()))
      }
      else -> {
        val selectedFile = modelFileSelector.select(modelFiles)

        val contextExtractionTime = measureTime {
          executeWithTtyInfoIfPossible(
            DockerAgentBundle.message("BuildDevcontainerFromRemoteDataWithSourcesFromGit.extracting.context.from.volume.progress")) {
            extractBuildContextFolderFromVolume(selectedFile.model, selectedFile.localPath)
          }
        }
        logger.info("Context extraction time: $contextExtractionTime")
        selectedFile
      }
    }

    // The labels record the git source with the chosen model path and that path resolved under the
    // workspace folder. The "!!" requires the prepared model to have a workspaceFolder.
    val config = gitAwareConfigPreparation(projectDir,
                                           model,
                                           sourcesVolume)
      .let { preparedConfig ->
        preparedConfig.appendLabels("com.intellij.devcontainer.remote.source" to gitData.copy(modelPath = modelFileRemotePath).toJson(),
                                    "com.intellij.devcontainer.json.path" to
                                      Paths.get(preparedConfig.devcontainerJsonModel.workspaceFolder!!).resolve(modelFileRemotePath).getSystemIndependentPathString())
      }

    with(model) {
      // Runs only after config preparation and label appending have succeeded, with the local
      // project directory passed to execute.
      initializeCommand?.execute(agent, projectDir.pathString)
    }

    // The first element is a hash of the git data including the chosen model path, so two model
    // files in the same repository hash differently.
    return hashFrom(gitData.copy(modelPath = modelFileRemotePath)) to BuildContext(buildContextFolder = projectDir,
                                                                                   modelFileParent = modelFileLocalPath.parent,
                                                                                   config = config,
                                                                                   cleanup = {
                                                                                     val messagesPrinter = DockerMessagesPrinter.getMessagesPrinter(
                                                                                       coroutineContext)
                                                                                     messagesPrinter?.printInfo(
                                                                                       DockerAgentBundle.message(
                                                                                         "BuildDevcontainerWithGitModelExtractor.cleanup",
                                                                                         tempDir.pathString))
                                                                                     safeCatching {
                                                                                       // Deletion errors are caught, printed as a warning
                                                                                       // when they have a message, and logged, so cleanup
                                                                                       // itself does not throw.
                                                                                       withContext(Dispatchers.IO) {
                                                                                         tempDir.deleteRecursively()
                                                                                       }
                                                                                     }.onFailure {
                                                                                       it.message?.let {
                                                                                         messagesPrinter?.printWarning(it)
                                                                                       }
                                                                                       logger.warn(it.message)
                                                                                     }
                                                                                   })
    }
    catch (t: Throwable) {
      // NonCancellable lets the temp dir be removed even when the failure is a coroutine
      // cancellation; the original throwable is then rethrown.
      withContext(NonCancellable + Dispatchers.IO) {
        runCatching { tempDir.deleteRecursively() }
      }
      throw t
    }

  }

  /**
   * Each call starts its own temporary container from helperContainerTag with the sources volume
   * mounted at "/<projectName>".
   */
  private suspend fun <T> withHelperContainer(block: suspend DockerAgentContainer.() -> T) =
    agent.withTemporaryContainer(tag = helperContainerTag,
                                 createHostConfig = {
                                   withMounts(listOf(asMount(sourcesVolume, "/$projectName").toClientMount()))
                                 },
                                 block = block)

  private suspend fun extractBuildContextFolderFromVolume(model: DevcontainerJsonModel, modelFile: Path) {
    withHelperContainer {
      model.extractBuildContextFolderInContainer(modelFile, this@withHelperContainer)
    }
  }

  /**
   * Called with every model file that parsed successfully; the returned file drives context
   * extraction and the recorded model path.
   */
  interface ModelFileSelector {
    suspend fun select(files: List<ModelFile>): ModelFile
  }

  /**
   * remotePath is relative to the volume root, localPath points into projectDir, and model is the
   * parsed JSON.
   */
  data class ModelFile(
    val remotePath: String,
    val localPath: Path,
    val model: DevcontainerJsonModel
  )

  /**
   * Callers pass the model file's absolute local path as path. Resolving an absolute path against
   * the parent returns it unchanged, so the result is its path relative to projectDir. Example:
   * projectDir/.devcontainer/devcontainer.json becomes ".devcontainer/devcontainer.json". If the
   * relative result comes out empty, "." is returned instead.
   */
  private fun resolveRemotePath(path: String, modelFile: Path): String {
    val remoteWorkingDirPath = projectDir.relativize(modelFile.parent)
    if (remoteWorkingDirPath.getSystemIndependentPathString() == path) return path
    val config = projectDir.relativize(modelFile.parent.resolve(path)).normalize()
    return config.getSystemIndependentPathString().nullize() ?: "."
  }

  private suspend fun copyFileToVolume(localPath: Path, remotePath: String) {
    withHelperContainer {
      copyFileToVolumeInContainer(localPath, remotePath)
    }
  }

  /**
   * An explicit gitData.modelPath limits extraction to that single path. Otherwise
   * ".devcontainer.json" at the root comes first, followed by every MODEL_FILE match found by
   * walking a copied ".devcontainer" folder. Files that fail to read or parse are logged and
   * dropped, so the result can be empty.
   */
  private suspend fun extractModelFilesFromVolume(): List<ModelFile> {
    val modelFilePaths = withHelperContainer {
      if (gitData.modelPath != null) {
        return@withHelperContainer listOfNotNull(copyFile(gitData.modelPath.toSystemIndependentName()))
      }
      // A ".devcontainer" entry that exists in the volume but is not a directory fails this check.
      val devcontainerFolder = copyFile(".devcontainer")?.also { check(it.isDirectory()) }
      val devcontainerJsonModelPath =
        copyFile(".devcontainer.json")

      val modelFilesFromDevcontainerDir = devcontainerFolder?.walk()?.filter { MODEL_FILE(it) }?.toList()?.toTypedArray()
                                          ?: emptyArray()
      listOfNotNull(devcontainerJsonModelPath, *modelFilesFromDevcontainerDir)
    }
    return modelFilePaths.mapNotNull { path ->
      runCatching {
        ModelFile(
          remotePath = this.resolveRemotePath(path.toString(), path),
          localPath = path,
          model = DevcontainerJsonModel.fromString(path.readText())
        )
      }.onFailure { t -> warn(logger, t) }.getOrNull()
    }
  }

  /**
   * Copies one file or folder out of the helper container into the same relative location under
   * projectDir. A regular file already present locally is reused without a copy. A path missing in
   * the container yields null.
   */
  private suspend fun DockerAgentContainer.copyFile(
    remotePath: String
  ): Path? {
    val localFile = this@BuildDevcontainerFromRemoteDataWithSourcesFromGit.projectDir.resolve(remotePath)
    if (localFile.isRegularFile()) {
      // already downloaded
      localFile.nullize()?.let {
        return it
      }
    }

    try {
      // /devcontainer/.devcontainer.json --> /devcontainer/
      val parent = remotePath.toSystemIndependentName().getParentPath().nullize()
      // The archive's top entry carries the item's own name, so unpacking into the parent folder
      // recreates the path. Example: "a/devcontainer.json" unpacks into projectDir/a. With no
      // parent, projectDir itself is used.
      val remoteFileFolder = parent?.let { this@BuildDevcontainerFromRemoteDataWithSourcesFromGit.projectDir.resolve(it) }
                             ?: this@BuildDevcontainerFromRemoteDataWithSourcesFromGit.projectDir
      this.copyArchiveFromContainer("/$projectName/$remotePath").await()
        .getTarEntries()
        .filter { pair ->
          val (_, tarArchiveEntry) = pair
          // Entries whose names start with ".git" or "./.git" are not unpacked locally.
          listOf(".git", "./.git").none { tarArchiveEntry.name.startsWith(it) }
        }
        .untar(remoteFileFolder)

      // Returns the local path the copied item was unpacked to.
      return this@BuildDevcontainerFromRemoteDataWithSourcesFromGit.projectDir.resolve(remotePath).nullize()
    }
    catch (_: NotFoundException) {
      return null
    }
  }

  companion object {
    /**
     * Shared by all instances; used for timing info and for warnings about unparsable model files
     * and failed cleanup.
     */
    private val logger: Logger = LoggerFactory.getLogger(BuildDevcontainerFromRemoteDataWithSourcesFromGit::class.java)
  }
}
