/*
 * Concrete nodes of the frontend Docker tree. Volume and image nodes carry their id, name and
 * project as fixed constructor values. The three group nodes take only an id and project, and read
 * their names from the Docker bundle. The group nodes and the server node also implement the
 * parent interface, so they are the node kinds here that promise a children list.
 */
package com.intellij.docker.runtimes.presentation

import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.runtimes.presentation.api.DockerParentRuntimePresentationInterface
import com.intellij.openapi.project.Project
import java.util.UUID

/** A compose service that has no container. */
class ComposeServiceNonPhysicalRuntimePresentation(uniqueId: UUID, presentableName: String, project: Project)
  : ComposeServiceRuntimePresentation(uniqueId, presentableName, project)

/**
 * All three values are fixed when the node is built, so renaming a volume needs a new node.
 */
class DockerVolumeRuntimeImplPresentation(
  override val uniqueId: UUID,
  override val presentableName: String,
  override val project: Project
) : DockerPhysicalRuntimePresentation()

class DockerImageRuntimeImplPresentation(
  override val uniqueId: UUID,
  override val presentableName: String,
  override val project: Project
) : DockerPhysicalRuntimePresentation()

/**
 * There is no name parameter, because the name comes from the bundle key below.
 */
class ImagesGroupRuntimePresentation(override val uniqueId: UUID, override val project: Project)
  : DockerRuntimePresentation(), DockerParentRuntimePresentationInterface {
  /**
   * The getter looks the text up in the bundle on each read instead of storing it.
   */
  override val presentableName: String
    get() = DockerBundle.message("DockerGroupRuntime.ImagesGroup.groupName")
}

/**
 * Same shape as the images group; only the bundle key differs.
 */
class NetworksGroupRuntimePresentation(override val uniqueId: UUID, override val project: Project)
  : DockerRuntimePresentation(), DockerParentRuntimePresentationInterface {
  override val presentableName: String
    get() = DockerBundle.message("DockerGroupRuntime.NetworksGroup.groupName")
}

class VolumesGroupRuntimePresentation(override val uniqueId: UUID, override val project: Project)
  : DockerRuntimePresentation(), DockerParentRuntimePresentationInterface {
  override val presentableName: String
    get() = DockerBundle.message("DockerGroupRuntime.VolumesGroup.groupName")
}

/** A Docker server: the top node of its tree. */
class DockerServerRuntimePresentation(
  override val uniqueId: UUID,
  override val presentableName: String,
  override val project: Project
) : DockerRuntimePresentation(), DockerParentRuntimePresentationInterface
