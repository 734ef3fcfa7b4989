package com.intellij.docker.agent

import com.intellij.docker.ijent.ShortedContainerId

/** The container's id as `/docker-<id>` paths carry it. */
fun DockerAgentContainer.getShortedId(): ShortedContainerId = ShortedContainerId(containerId)
