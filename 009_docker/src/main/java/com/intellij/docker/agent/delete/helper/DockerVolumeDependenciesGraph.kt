/*
 * Builds a graph that links each given Docker volume to the containers whose mounts carry that
 * volume's name. computeVolumeDependenciesGraph creates the nodes, and findContainersWithMount
 * supplies the matching containers for each volume.
 */
package com.intellij.docker.agent.delete.helper

import com.intellij.docker.agent.DockerAgent
import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.docker.agent.DockerAgentVolume
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
@ApiStatus.Experimental
suspend fun computeVolumeDependenciesGraph(volumes: List<DockerAgentVolume>, agent: DockerAgent): DockerApplicationDependenciesGraph<DockerAgentVolume> {
  // The ":volume" and ":container" suffixes keep a volume and a container with the same string id
  // as separate nodes. A container that mounts several volumes is reused as one node.
  val id2Node = mutableMapOf<String, DockerApplicationDependenciesGraph.Node>()

  volumes.forEach { volume ->
    val id = volume.volume.name
    val volumeNode = id2Node.getOrPut(id + ":volume") { DockerApplicationDependenciesGraph.Node.Volume(volume) }
    val containers = findContainersWithMount(agent, id)
    containers.forEach { container ->
      val node = id2Node.getOrPut(container.containerId + ":container") { DockerApplicationDependenciesGraph.Node.Container(container) }
      volumeNode.addAndSetParent(node)
    }
  }
  return DockerApplicationDependenciesGraph { id2Node.values.toList() }
}

private suspend fun findContainersWithMount(agent: DockerAgent, mountId: String): List<DockerAgentContainer> {
  // The full container list is fetched from the agent again for every volume, and a failed fetch
  // throws through getOrThrow.
  return agent.obtainContainers()
    .getOrThrow()
    .filter {
      val mountNames = it.container.mounts.mapTo(LinkedHashSet<String?>()) { mount -> mount.name }
      mountNames.contains(mountId)
    }
}
