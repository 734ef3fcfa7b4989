/*
 * Concrete network node presentation, built on the abstract network base, exposing a docker-java
 * Network model alongside its UUID, name and project.
 */
package com.intellij.docker.runtimes.presentation

import com.github.dockerjava.api.model.Network
import com.intellij.openapi.project.Project
import java.util.UUID

class DockerNetworkRuntimeImplPresentation(
  override val uniqueId: UUID,
  override val presentableName: String,
  override val project: Project
): DockerNetworkRuntimePresentation(), DockerNetworkRuntimeImplPresentationInterface {

  override val network: Network
    get() = TODO()
}
