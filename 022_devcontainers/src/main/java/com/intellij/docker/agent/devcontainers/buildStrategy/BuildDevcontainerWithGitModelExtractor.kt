/*
 * Build strategy that takes a devcontainer model extracted from a git repository and rewrites it
 * so Docker builds from the remote git URL. provideInitialBuildContext picks one extraction
 * result, prepares and labels the model, and sets git build contexts for the image-less case and
 * for each compose service. It returns a hash key paired with the working directory and model.
 * mapFinalContext then adds a label of dynamic properties, and onFinish empties the working
 * directory.
 */
package com.intellij.docker.agent.devcontainers.buildStrategy

import com.intellij.docker.agent.DockerAgent
import com.intellij.docker.agent.auth.HttpsAuthenticator
import com.intellij.docker.agent.devcontainers.DockerDevcontainerModelExtractor
import com.intellij.docker.agent.devcontainers.appendLabels
import com.intellij.docker.agent.devcontainers.getDynamicProperties
import com.intellij.docker.agent.i18n.DockerAgentBundle
import com.intellij.docker.agent.terminal.pipe.DockerMessagesPrinter
import com.intellij.docker.agent.util.nullize
import com.intellij.docker.agent.util.toJson
import org.apache.commons.io.FileUtils
import org.apache.hc.core5.net.URIBuilder
import kotlin.coroutines.coroutineContext

class BuildDevcontainerWithGitModelExtractor(
  agent: DockerAgent,
  sourcesProvider: BuildDevcontainerWithSourcesFromGit.GitRepoSourcesProvider,
  private val extractor: DockerDevcontainerModelExtractor,
  private val httpsAuthenticator: HttpsAuthenticator,
  private val selector: ExtractionResultSelector,
  defaultRemoteDir: String,
) : BuildDevcontainerWithSourcesFromGit(
  agent = agent,
  gitData = extractor.gitData,
  sourcesProvider = sourcesProvider,
  defaultRemoteDir = defaultRemoteDir
) {
  private val gitData = extractor.gitData

  /**
   * Chooses one outcome from results keyed by name; a failed choice is rethrown by getOrThrow in
   * provideInitialBuildContext.
   */
  interface ExtractionResultSelector {
    suspend fun select(
      results: Map<String, Result<DockerDevcontainerModelExtractor.ExtractionResult>>
    ): Result<DockerDevcontainerModelExtractor.ExtractionResult>
  }

  override suspend fun provideInitialBuildContext(): Pair<String?, DevcontainerBuildStrategy.BuildContext> {
    val result = selector.select(extractor.extract()).getOrThrow()
    val preparedModel = gitAwareModelPreparation(result.model)

    // SSH URLs are used unchanged, while HTTPS URLs get credentials added as URI user info only
    // when both username and password are present.
    val gitUrl = (if (hasSshGitUrl(gitData)) {
      gitData.url
    }
    else {
      val username = httpsAuthenticator.provideUsername(gitData.url)
      val password = httpsAuthenticator.providePassword(gitData.url)
      URIBuilder(gitData.url).apply {
        if (username != null && password != null) {
          setUserInfo(username, password)
        }
      }.build().toString()
    })!!

    // The label stores the git data, including the chosen model file path, as JSON.
    val labeledModel = preparedModel.appendLabels(
      "com.intellij.devcontainer.remote.source" to toJson(gitData.copy(remoteModelFilePath = result.remoteModelFilePath)))

    // git build context in the form <url>.git#<branch>[:<dir>]
    val gitSource = if (labeledModel.image == null) {
      "${gitUrl.normalizeGitUrl()}#${gitData.branch}${result.remoteContextDir?.let { ":$it" } ?: ""}"
    }
    else null

    val composeFiles = result.composeData?.files
    val composeGitSources = result.composeData?.serviceToContextDir?.mapValues { (_, contextPath) ->
      if (contextPath != null) {
        "${gitUrl.normalizeGitUrl()}#${gitData.branch}${contextPath.nullize()?.let { ":$it" } ?: ""}"
      }
      else null
    }

    val model = labeledModel.copy(
      gitSource = gitSource,
      composeGitSources = composeGitSources,
      dockerComposeFile = composeFiles
    )

    // The key is derived from the same git data as the label, model file path included.
    return hashFrom(gitData.copy(remoteModelFilePath = result.remoteModelFilePath)) to
      DevcontainerBuildStrategy.BuildContext(result.workingDir, model)
  }

  /**
   * The dynamic properties are read from the model as it stands at the final stage.
   */
  override suspend fun mapFinalContext(buildContext: DevcontainerBuildStrategy.BuildContext)
    : DevcontainerBuildStrategy.BuildContext {
    return buildContext.copy(
      model = buildContext.model.appendLabels(
        "com.intellij.devcontainer.model" to toJson(getDynamicProperties(buildContext.model))
      )
    )
  }

  /**
   * cleanDirectory deletes the contents but keeps the working directory itself.
   */
  override suspend fun onFinish(buildContext: DevcontainerBuildStrategy.BuildContext) {
    DockerMessagesPrinter.getMessagesPrinter(coroutineContext)?.printInfo(
      DockerAgentBundle.message("BuildDevcontainerWithGitModelExtractor.cleanup", buildContext.workingDir.path))
    FileUtils.cleanDirectory(buildContext.workingDir)
  }
}
