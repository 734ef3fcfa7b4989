/*
 * Parent node that groups containers; its display name is looked up from DockerBundle on every
 * read instead of being stored in a field.
 */
package com.intellij.docker.runtimes.presentation

import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.runtimes.presentation.api.DockerParentRuntimePresentationInterface
import com.intellij.openapi.project.Project
import java.util.UUID

class ContainersGroupRuntimePresentation(
  override val uniqueId: UUID,
  override val project: Project
): DockerRuntimePresentation(), DockerParentRuntimePresentationInterface {

  override val presentableName: String
    get() = DockerBundle.message("DockerGroupRuntime.ContainersGroup.groupName")
}
