// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.execution.target

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.project.Project
import java.util.concurrent.CompletableFuture

/** A language a run target can run (extension point com.intellij.executionTargetLanguageRuntimeType). */
abstract class LanguageRuntimeType<C : LanguageRuntimeConfiguration>(val id: String) {
  abstract val displayName: String
  abstract val configurableDescription: String
  abstract val launchDescription: String

  abstract fun createDefaultConfig(): C

  abstract fun createConfigurable(project: Project, config: C): Configurable

  /** What finds the runtime's settings on a target, or null when the language has none. */
  open fun createIntrospector(config: C): Introspector<C>? = null

  /** A target's image or machine, as an introspector sees it. */
  abstract class Introspectable {
    abstract fun promiseExecuteScript(script: String): CompletableFuture<String?>

    open fun getEnvironmentVariable(varName: String): String? = null
  }

  interface Introspector<C : LanguageRuntimeConfiguration> {
    fun introspect(subject: Introspectable): CompletableFuture<C>
  }

  companion object {
    @JvmField
    val EXTENSION_NAME = ExtensionPointName<LanguageRuntimeType<*>>("com.intellij.executionTargetLanguageRuntimeType")
  }
}

abstract class LanguageRuntimeConfiguration(val typeId: String)

@Suppress("UNCHECKED_CAST")
fun <C : LanguageRuntimeConfiguration> getRuntimeType(config: C): LanguageRuntimeType<C> =
  LanguageRuntimeType.EXTENSION_NAME.extensionList.first { it.id == config.typeId } as LanguageRuntimeType<C>
