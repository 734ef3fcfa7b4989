// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.execution.target

import com.intellij.execution.target.value.TargetValue

/** A command line for a target: its words may be values that resolve once the environment is prepared. */
class TargetedCommandLine(private val commands: List<TargetValue<String>>,
                          val workingDirectory: String?,
                          val inputFilePath: String?,
                          val environmentVariables: Map<String, String>) {
  fun collectCommandsSynchronously(): List<String> = commands.map { it.targetValue.blockingGet(0)!! }
}
