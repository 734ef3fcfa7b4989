// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.execution.target

/** A run target the user configured: its type's settings, a name, and the language runtimes set up on it. */
abstract class TargetEnvironmentConfiguration(val typeId: String) {
  var displayName: String = ""
  val runtimes: MutableList<LanguageRuntimeConfiguration> = mutableListOf()

  fun addLanguageRuntime(runtime: LanguageRuntimeConfiguration) {
    runtimes.add(runtime)
  }

  fun removeLanguageRuntime(runtime: LanguageRuntimeConfiguration) {
    runtimes.remove(runtime)
  }
}

@Suppress("UNCHECKED_CAST")
fun <C : TargetEnvironmentConfiguration, T : TargetEnvironmentType<C>> C.getTargetType(): T =
  TargetEnvironmentType.findById(typeId) as T
