/*
 * Resolves Docker descriptors or internal names to DockerEelMachine instances, caching one per
 * ShortedContainerId so both lookup paths share it.
 */
package com.intellij.docker.ijent

import com.intellij.docker.ijent.mrfs.EelDockerMrfsBackend
import com.intellij.platform.eel.EelDescriptor
import com.intellij.platform.eel.provider.EelMachineProvider

import fleet.multiplatform.shims.ConcurrentHashMap

class DockerEelMachineProvider : EelMachineProvider {

  /**
   * computeIfAbsent keeps the first machine stored for an id, whichever path created it.
   */
  private val cache = ConcurrentHashMap<ShortedContainerId, DockerEelMachine>()

  override suspend fun getEelMachine(eelDescriptor: EelDescriptor): DockerEelMachine? = getResolvedEelMachine(eelDescriptor)

  override fun getResolvedEelMachine(eelDescriptor: EelDescriptor): DockerEelMachine? {
    // Non-Docker descriptors return null.
    if (eelDescriptor !is DockerEelDescriptor) return null
    return cache.computeIfAbsent(eelDescriptor.containerId) {
      DockerEelMachine(eelDescriptor.containerId, eelDescriptor.container, eelDescriptor.server)
    }
  }

  override suspend fun getEelMachineByInternalName(internalName: String): DockerEelMachine? {
    // A null from substringAfterPrefix returns null.
    val containerName = EelDockerMrfsBackend.substringAfterPrefix(internalName, prefix = "Docker-") ?: return null
    // Built from the id alone; later descriptor lookups reuse it.
    return cache.computeIfAbsent(ShortedContainerId(containerName)) { DockerEelMachine(it) }
  }
}
