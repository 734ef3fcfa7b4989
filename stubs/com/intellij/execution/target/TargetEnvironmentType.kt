// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.execution.target

import com.intellij.ide.wizard.AbstractWizardStepEx
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.project.Project
import javax.swing.Icon

/** A kind of run target that plug-ins contribute (extension point com.intellij.executionTargetType). */
abstract class TargetEnvironmentType<C : TargetEnvironmentConfiguration>(val id: String) {
  abstract val displayName: String
  abstract val icon: Icon

  abstract fun createDefaultConfig(): C

  abstract fun createSerializer(config: C): PersistentStateComponent<*>

  abstract fun createConfigurable(project: Project, config: C): Configurable

  open fun providesNewWizard(project: Project, runtimeType: LanguageRuntimeType<*>?): Boolean = false

  open fun createStepsForNewWizard(project: Project, configToConfigure: C, runtimeType: LanguageRuntimeType<*>?): List<AbstractWizardStepEx>? = null

  abstract fun createEnvironmentFactory(project: Project, config: C): TargetEnvironmentFactory

  companion object {
    @JvmField
    val EXTENSION_NAME = ExtensionPointName<TargetEnvironmentType<*>>("com.intellij.executionTargetType")

    fun findById(id: String): TargetEnvironmentType<*>? = EXTENSION_NAME.extensionList.firstOrNull { it.id == id }
  }
}
