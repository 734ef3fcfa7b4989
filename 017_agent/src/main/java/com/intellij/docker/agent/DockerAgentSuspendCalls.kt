package com.intellij.docker.agent

import com.intellij.docker.agent.util.safeCatching
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The calls of an agent that suspend until the engine answers; a failure comes back in the result.
 */
interface DockerAgentSuspendCalls {
  /** All containers, stopped ones too; null when the engine could not list them. */
  fun getContainers(): Array<DockerAgentApplication>?

  suspend fun obtainContainers(): Result<List<DockerAgentContainer>> = safeCatching {
    val containers = withContext(Dispatchers.IO) { getContainers() } ?: throw IllegalStateException("The containers could not be listed")
    containers.map { it as DockerAgentContainer }
  }
}
