package com.intellij.docker.agent.impl

import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.docker.agent.settings.DockerAgentContainerInspection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Inspects the container off the calling thread; its inspection is kept as the container's info. */
suspend fun inspect(container: DockerAgentContainer): DockerAgentContainerInspection =
  withContext(Dispatchers.IO) { container.inspect() ?: throw IllegalStateException("Cannot inspect container ${container.containerId}") }
