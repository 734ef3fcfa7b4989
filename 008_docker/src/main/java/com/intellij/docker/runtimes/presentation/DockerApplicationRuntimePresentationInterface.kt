/*
 * Contract for an application node: container id, image id, optional container name and running or
 * paused flags. agentContainer is typed Any, so implementations may narrow it.
 */
package com.intellij.docker.runtimes.presentation

import com.intellij.docker.runtimes.presentation.api.DockerRuntimePresentationInterface
import com.intellij.docker.ui.scaffold.Scaffold

interface DockerApplicationRuntimePresentationInterface : DockerRuntimePresentationInterface {
  val agentContainer: Any
  val id: String
  val imageId: String
  val containerName: String?
  val isRunning: Boolean
  val isPaused: Boolean

  override fun getHeaderComponent(scaffold: Scaffold): Scaffold.SimpleSegment
}
