/*
 * Builds a devcontainer from a model already extracted from a Git repository, with the Git URL and
 * branch serving as the remote build source. The build first prepares the initial context, which
 * labels the config with the Git data and points image or compose-service builds at Git context
 * URLs. It then labels the final config with the model's dynamic properties. When the build
 * finishes, the local working directory is emptied.
 */
package com.intellij.docker.agent.devcontainers.buildStrategy

import com.intellij.docker.agent.DockerAgent
import com.intellij.docker.agent.auth.HttpsAuthenticator
import com.intellij.docker.agent.devcontainers.DockerDevcontainerModelExtractor.ExtractionResult
import com.intellij.docker.agent.devcontainers.appendLabels
import com.intellij.docker.agent.devcontainers.getDynamicProperties
import com.intellij.docker.agent.i18n.DockerAgentBundle
import com.intellij.docker.agent.terminal.pipe.DockerMessagesPrinter
import com.intellij.docker.agent.util.nullize
import com.intellij.docker.agent.util.toJson
import kotlin.coroutines.coroutineContext
import org.apache.commons.io.FileUtils
import org.apache.hc.core5.net.URIBuilder

internal class BuildDevcontainerWithExtractedDataFromGit(
  agent: DockerAgent,
  sourcesProvider: BuildDevcontainerWithSourcesFromGit.GitRepoSourcesProvider,
  private val gitData: DevcontainerBuildStrategy.GitData,
  private val result: ExtractionResult,
  private val httpsAuthenticator: HttpsAuthenticator,
  defaultRemoteDir: String
) : BuildDevcontainerWithSourcesFromGit(agent, gitData, sourcesProvider, defaultRemoteDir) {

  /**
   * Returns a key from hashFrom on the Git data copied with the remote model path, paired with the
   * build context.
   */
  override suspend fun provideInitialBuildContext(): Pair<String, BuildContext> {
    val devcontainerConfig = gitAwareConfigPreparation(result.model)
    val gitUrl = if (hasSshGitUrl(gitData)) {
      gitData.url
    }
    else {
      val user = httpsAuthenticator.provideUsername(gitData.url)
      val password = httpsAuthenticator.providePassword(gitData.url)
      val builder = URIBuilder(gitData.url)

      if (user == null || password == null) builder.build().toString()
      else builder.setUserInfo(user, password).build().toString()
    }

    val updatedConfig = devcontainerConfig.appendLabels(
      "com.intellij.devcontainer.remote.source" to gitData.copy(remoteModelFilePath = result.remoteModelFilePath).toJson()
    )

    // no git build source when an image is given
    val gitSource = if (updatedConfig.devcontainerJsonModel.image != null) null else "${normalizeGitUrl(gitUrl)}#${gitData.branch}${result.remoteContextDir?.let { ":$it" } ?: ""}"

    // Build sources take the form "<url>#<branch>:<dir>", e.g. "…#main:.devcontainer". The
    // ":<dir>" part is dropped when no context dir is set. Compose services with a null dir map to
    // null.
    return gitData.copy(remoteModelFilePath = result.remoteModelFilePath)
             .hashFrom() to BuildContext(result.workingDir, updatedConfig.copy(
      devcontainerJsonModel = updatedConfig.devcontainerJsonModel.copy(files = result.composeData?.files),
      gitSource = gitSource,
      serviceToContextDir = result.composeData?.serviceToContextDir?.mapValues { (_, dir) ->
        dir?.let { contextPath ->
          "${normalizeGitUrl(gitUrl)}#${gitData.branch}${contextPath.nullize()?.let { ":$it" } ?: ""}"
        }
      }
    ))
  }

  /**
   * Adds a label holding the model's dynamic properties as JSON.
   */
  override suspend fun mapFinalContext(buildContext: BuildContext): BuildContext {
    return buildContext.copy(
      config = buildContext.config.appendLabels("com.intellij.devcontainer.model" to buildContext.config.devcontainerJsonModel.getDynamicProperties()
        .toJson())
    )
  }

  override suspend fun onFinish(buildContext: BuildContext) {
    DockerMessagesPrinter.getMessagesPrinter(coroutineContext)
      ?.printInfo(DockerAgentBundle.message("BuildDevcontainerWithGitModelExtractor.cleanup", buildContext.workingDir.path))
    // Deletes everything inside the working directory but keeps the directory itself.
    FileUtils.cleanDirectory(buildContext.workingDir)
  }

  /**
   * Chooses one extraction result from results keyed by string, each of which may have failed.
   */
  interface ExtractionResultSelector {
    suspend fun select(
      results: Map<String, Result<ExtractionResult>>
    ): Result<ExtractionResult>
  }
}
