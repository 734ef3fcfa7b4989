// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.execution.target

import com.intellij.openapi.progress.ProgressIndicator

/** Makes the environments of one target: a request first, then the environment prepared for it. */
interface TargetEnvironmentFactory {
  val targetConfiguration: TargetEnvironmentConfiguration
  val targetPlatform: TargetPlatform

  fun createRequest(): TargetEnvironmentRequest

  fun prepareRemoteEnvironment(request: TargetEnvironmentRequest, indicator: ProgressIndicator): TargetEnvironment
}
