// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.execution.target

import com.intellij.ide.wizard.AbstractWizardStepEx

/** A page of the new-target wizard. */
abstract class TargetEnvironmentWizardStep(title: String) : AbstractWizardStepEx(title) {
  override fun commit(commitType: CommitType) = doCommit(commitType)

  protected abstract fun doCommit(commitType: CommitType?)
}
