/*
 * Second wizard step when the image is pulled rather than built. Once Docker is connected, it
 * pulls the image named by the model's image tag and writes progress to the step's pipe. After the
 * pull completes, it marks the terminal finished.
 */
package com.intellij.docker.remote.run.target.configuration.wizard

import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.remote.run.runtime.RemoteDockerRuntime
import com.intellij.ide.wizard.AbstractWizardStepEx.CommitType

import javax.swing.JComponent
import javax.swing.JLabel

import org.jetbrains.annotations.NonNls

class DockerTargetPullImageStep(model: DockerTargetWizardModel) : DockerTargetTerminalStepBase(model) {
  companion object {
    @JvmStatic
    val ID: Any = DockerTargetPullImageStep::class

    @NonNls
    private const val LABEL_TEMPLATE = "<html><b>2/3. %s</b></html>"
  }

  override fun getStepId(): Any = ID

  override fun getPreviousStepId(): Any = DockerTargetMainStep.ID

  override fun getNextStepId(): Any? {
    // With no language in the model this step is the last one.
    return model.language?.let { ConfigureLanguageStep.ID }
  }

  override fun onDockerConnected(docker: RemoteDockerRuntime) {
    pipe.println("Connected")
    pipe.println("Waiting for pull operation...")
    val promise = docker.asyncPullImage(model.subject.values.imageTag)
    // The thenRun calls run in order, so "Pull completed" is printed before terminalFinished.
    attachTerminalLater(promise)
      .thenRun { pipe.println("Pull completed") }
      .thenRun { terminalFinished() }
  }

  override fun createStepDescriptionLabel(): JComponent {
    return JLabel(LABEL_TEMPLATE.format(DockerBundle.message("DockerTargetPullImageStep.description")))
  }

  override fun doCommit(commitType: CommitType?) {
    // Going back clears the model's channelPromise; other commit types leave it untouched.
    if (commitType == CommitType.Prev) {
      model.channelPromise = null
    }
  }
}
