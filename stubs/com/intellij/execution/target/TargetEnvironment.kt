// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.execution.target

import com.intellij.openapi.progress.ProgressIndicator

/** A target prepared for a request: it runs command lines there. */
abstract class TargetEnvironment(open val request: TargetEnvironmentRequest) {
  abstract val remotePlatform: TargetPlatform

  @Throws(com.intellij.execution.ExecutionException::class)
  abstract fun createProcess(commandLine: TargetedCommandLine, indicator: ProgressIndicator): Process

  abstract fun shutdown()
}
