/*
 * First step of the Docker target wizard. It builds the target type's configurable as its main
 * panel and watches every edit in it. Each edit is copied into the model through apply, then a
 * state change is fired so the wizard re-checks isComplete. Both isComplete and a Next commit run
 * checkConfiguration: the first non-warning panel error is rejected first, then building needs a
 * resolvable Dockerfile and pulling needs a non-blank image tag. The same buildNotPull flag picks
 * which step comes next.
 */
package com.intellij.docker.remote.run.target.configuration.wizard

import com.intellij.docker.remote.run.target.configuration.DockerTargetConfigurable
import com.intellij.docker.remote.run.target.configuration.DockerTargetType
import com.intellij.execution.target.getTargetType
import com.intellij.ide.wizard.AbstractWizardStepEx.CommitType
import com.intellij.ide.wizard.CommitStepException
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.UserActivityListener
import com.intellij.ui.UserActivityWatcher

import javax.swing.JComponent

class DockerTargetMainStep(model: DockerTargetWizardModel) : DockerTargetStepBase(model) {

  companion object {
    @JvmStatic
    val ID: Any = DockerTargetMainStep::class
  }

  override fun getStepId(): Any = ID

  override fun getPreviousStepId(): Any? = null

  override fun getNextStepId(): Any? {
    // When buildNotPull is true the build step follows, otherwise the pull step; this step has no
    // previous step.
    return if (model.subject.values.buildNotPull) {
      DockerTargetBuildImageStep.ID
    } else {
      DockerTargetPullImageStep.ID
    }
  }

  /**
   * Set only in createMainPanel, so the listener, focus, commit and dispose code all need the
   * panel to have been built first.
   */
  private lateinit var configurable: DockerTargetConfigurable
  private var watcher: UserActivityWatcher? = null

  override fun _init() {
    super._init()
    // Reading component goes through the base class's lazy panel, which calls createMainPanel, so
    // configurable is set before this listener can ever fire.
    watcher = UserActivityWatcher().also {
      it.register(component)
      it.addUserActivityListener(object : UserActivityListener {
        override fun stateChanged() {
          // apply runs before fireStateChanged so that isComplete validates the values just typed.
          configurable.apply()
          fireStateChanged()
        }
      })
    }
  }

  override fun isComplete(): Boolean =
    try {
      // Any CommitStepException turns into false here instead of propagating.
      checkConfiguration()
      true
    }
    catch (e: CommitStepException) {
      false
    }

  override fun createMainPanel(): JComponent {
    val targetType: DockerTargetType = model.subject.getTargetType()
    configurable = targetType.createConfigurable(model.project, model.subject)
    configurable.setSectionTitle("<html><b>1/3. Docker Target</b></html>")
    return configurable.createComponent()!!
  }

  override fun getPreferredFocusedComponent(): JComponent? = configurable.preferredFocusedComponent

  override fun doCommit(commitType: CommitType?) {
    configurable.apply()
    when (commitType) {
      // Finish always throws on this step, so only Next or other commit types get past it.
      CommitType.Finish -> throw CommitStepException("Can't finish now")
      CommitType.Next -> {
        checkConfiguration()
        // Reached only when checkConfiguration passed, because a failure throws before this line.
        watcher = null
      }
      else -> {}
    }
  }

  override fun dispose() {
    super.dispose()
    configurable.disposeUIResources()
    watcher = null
  }

  @Throws(CommitStepException::class)
  private fun checkConfiguration() {
    // Panel errors are checked before the model fields, so the panel's message is reported when
    // both fail.
    validateConfigurable()
    if (model.subject.values.buildNotPull) {
      if (model.resolveDockerFile() == null) {
        throw CommitStepException("Dockerfile must be selected")
      }
    }
    else {
      if (model.subject.values.imageTag.isBlank()) {
        throw CommitStepException("Image tag is required")
      }
    }
  }

  // The first non-warning validation error of the configurable's panel blocks the step
  private fun validateConfigurable() {
    (configurable.createComponent() as DialogPanel).validateCallbacks
      .mapNotNull { it() }
      .firstOrNull { !it.warning }
      ?.let { vi ->
        throw CommitStepException(vi.message)
      }
  }

}
