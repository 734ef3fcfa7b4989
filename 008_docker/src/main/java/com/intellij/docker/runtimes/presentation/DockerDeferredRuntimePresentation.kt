/*
 * Presentation of a deferred runtime node, holding its UUID, display name and project, with the
 * title exposed as a Supplier.
 */
package com.intellij.docker.runtimes.presentation

import com.intellij.openapi.project.Project
import java.util.UUID
import java.util.function.Supplier

class DockerDeferredRuntimePresentation(
  override val uniqueId: UUID,
  override val presentableName: String,
  override val project: Project
) : DockerRuntimePresentation(), DockerDeferredRuntimePresentationInterface {

  override val title: Supplier<String>
    get() = TODO()
}
