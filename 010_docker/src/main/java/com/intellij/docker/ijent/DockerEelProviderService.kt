/*
 * Provides one Docker agent per configuration, cached in the configuration's user data. A mutex
 * serializes callers, so a check and its replacement never interleave.
 */
package com.intellij.docker.ijent

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.agent.DockerAgent
import com.intellij.docker.createAgent
import com.intellij.openapi.components.Service
import com.intellij.openapi.util.removeUserData
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Service
internal class DockerEelProviderService {
  private val mutex = Mutex()
  suspend fun getOrCreateAgent(config: DockerCloudConfiguration): DockerAgent {
    return mutex.withLock {
      config.cache.getUserData(AGENT_KEY)?.takeIf { it.isConnected } ?: run {
        // A cached agent that is no longer connected is removed, so a new one is created.
        config.cache.removeUserData(AGENT_KEY)
        config.cache.getUserData(AGENT_KEY) ?: run {
          val agent = createAgent(config)
          // If a value is already present, putUserDataIfAbsent returns that value instead of the
          // new agent.
          config.cache.putUserDataIfAbsent(AGENT_KEY, agent)
        }
      }
    }
  }
}
