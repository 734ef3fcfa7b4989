/*
 * Builds an image from the model's Dockerfile and context folder once Docker connects, and streams
 * the build output into the step's terminal. Each aux detail from the build stream that has a tag,
 * digest or ID is collected. When the user moves on with Next, one of those values is written into
 * the target configuration's `imageTag`. The collected results are cleared in `_init`, so only the
 * build run during the current visit to the step counts.
 */
package com.intellij.docker.remote.run.target.configuration.wizard

import com.intellij.docker.agent.DockerAgentDeploymentConfig
import com.intellij.docker.agent.DockerAgentSourceType
import com.intellij.docker.agent.progress.DockerResponseItem
import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.remote.run.runtime.RemoteDockerRuntime
import com.intellij.docker.remote.run.target.configuration.DockerTargetEnvironmentConfiguration
import com.intellij.ide.wizard.AbstractWizardStepEx.CommitType
import com.intellij.util.text.nullize
import org.jetbrains.annotations.NonNls
import java.io.File
import javax.swing.JLabel

class DockerTargetBuildImageStep(model: DockerTargetWizardModel) : DockerTargetTerminalStepBase(model) {
  /**
   * Filled while the build streams, in arrival order, and read only by `doCommit`; order matters
   * because each lookup there takes the last match.
   */
  private val buildResults: MutableList<DockerResponseItem.AuxDetail> = mutableListOf()

  companion object {
    private const val LABEL_TEMPLATE: @NonNls String = "<html><b>2/3. %s</b></html>"

    @JvmStatic
    val ID: Any = DockerTargetBuildImageStep::class
  }

  override fun getStepId(): Any {
    return ID
  }

  override fun getPreviousStepId(): Any {
    return DockerTargetMainStep.ID
  }

  override fun getNextStepId(): Any? {
    // A null result when no language is chosen means this step has no next step.
    return model.language?.let { ConfigureLanguageStep.ID }
  }

  override fun onDockerConnected(docker: RemoteDockerRuntime) {
    pipe.println("Connected")
    pipe.println("Waiting for build operation...")
    // The config reads the model when the build starts, so the current `imageTag` becomes the tag
    // requested for the build.
    val promise = docker.asyncBuildImage(this.createDeploymentConfig())
    // The two callbacks run in order, so the "Build completed" line is printed before the terminal
    // is marked finished.
    attachTerminalLater(promise)
      .thenRun { pipe.println("Build completed") }
      .thenRun { terminalFinished() }
  }

  override fun _init() {
    // Cleared before the base init so that a build from an earlier visit cannot supply the tag on
    // commit.
    buildResults.clear()
    super._init()
  }

  override fun onItemWithAuxDetails(item: DockerResponseItem) {
    super.onItemWithAuxDetails(item)
    // Only aux details carrying a tag, a digest or the built image's ID are kept, because the commit step reads
    // nothing else.
    item.aux?.takeIf { i -> i.tag != null || i.digest != null || i.id != null }?.let { i -> buildResults.add(i) }
  }

  override fun createStepDescriptionLabel(): JLabel {
    return JLabel(String.format(LABEL_TEMPLATE, DockerBundle.message("DockerTargetBuildImageStep.description")))
  }

  override fun doCommit(commitType: CommitType?) {
    if (commitType == CommitType.Prev) {
      // Going back drops the stored channel promise.
      model.channelPromise = null
    }
    if (commitType == CommitType.Next) {
      val values: DockerTargetEnvironmentConfiguration.MyState = model.subject.values
      // The last non-empty tag wins and replaces any tag already typed in; for reported tags
      // "app:1" then "app:2", imageTag becomes "app:2".
      buildResults.mapNotNull { i -> i.tag?.takeIf { it.isNotEmpty() } }.lastOrNull()?.also {
        if (it != values.imageTag) {
          values.imageTag = it
        }
      }
      // Fall back to the image digest when no tag was reported by the build
      if (values.imageTag.isBlank()) {
        buildResults.mapNotNull { i -> i.digest?.takeIf { it.isNotEmpty() } }.lastOrNull()?.let { values.imageTag = it }
      }
      // The engine reports a build's image by its ID alone: with neither a tag nor a digest the target names it so
      if (values.imageTag.isBlank()) {
        buildResults.mapNotNull { i -> i.id?.takeIf { it.isNotEmpty() } }.lastOrNull()?.let { values.imageTag = it }
      }
    }
  }

  private fun createDeploymentConfig(): DockerAgentDeploymentConfig.Adapter {
    return object : DockerAgentDeploymentConfig.Adapter() {
      override fun sourceType(): String {
        return DockerAgentSourceType.FILE.name
      }

      override fun getImageTags(): Array<String> {
        // An empty tag is sent as no tags at all rather than as one empty tag.
        return model.subject.values.imageTag.nullize()?.let { arrayOf(it) } ?: emptyArray()
      }

      override fun getFile(): File? {
        return model.resolveDockerFile()
      }

      override fun getCustomContextFolder(): File? {
        return model.resolveDockerContextFolder()
      }
    }
  }
}
