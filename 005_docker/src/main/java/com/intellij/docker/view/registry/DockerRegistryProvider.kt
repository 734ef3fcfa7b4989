package com.intellij.docker.view.registry

import com.intellij.docker.registry.DockerRegistryConfiguration
import com.intellij.docker.view.registry.node.DockerRegistryRoot
import java.util.Collections
import java.util.IdentityHashMap

/**
 * The registry tree's roots: one per registry configuration, read from the registry over its HTTP API v2.
 */
class DockerRegistryProvider private constructor() {
  private val roots: MutableMap<DockerRegistryConfiguration, DockerRegistryRoot> = Collections.synchronizedMap(IdentityHashMap())

  fun getRegistryRoot(registry: DockerRegistryConfiguration): DockerRegistryRoot? =
    roots.computeIfAbsent(registry) { DockerRegistryRoot(it) }

  /** Forgets what was read of the registry: the next root reads it anew. */
  fun refresh(registry: DockerRegistryConfiguration) {
    roots.remove(registry)
  }

  companion object {
    private val INSTANCE = DockerRegistryProvider()

    @JvmStatic
    fun getProvider(registry: DockerRegistryConfiguration): DockerRegistryProvider = INSTANCE
  }
}
