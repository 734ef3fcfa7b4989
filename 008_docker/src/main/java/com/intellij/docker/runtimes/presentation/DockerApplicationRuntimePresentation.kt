/*
 * Presentation of a single Docker application node, holding the UUID, display name and project it
 * was constructed with.
 */
package com.intellij.docker.runtimes.presentation

import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.openapi.project.Project
import java.util.UUID

class DockerApplicationRuntimePresentation(
  override val uniqueId: UUID,
  override val presentableName: String,
  override val project: Project
): DockerRuntimePresentation(), DockerApplicationRuntimePresentationInterface {

  /**
   * Narrows the interface's Any-typed agentContainer to DockerAgentContainer, which Kotlin allows
   * because an overriding val may declare a subtype.
   */
  override val agentContainer: DockerAgentContainer
    get() = TODO()
  override val id: String
    get() = TODO()
  override val imageId: String
    get() = TODO()
  override val containerName: String?
    get() = TODO()
  override val isRunning: Boolean
    get() = TODO()
  override val isPaused: Boolean
    get() = TODO()

}
