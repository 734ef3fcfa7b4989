package com.intellij.docker.utils

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.DockerCloudType
import com.intellij.remoteServer.configuration.RemoteServer
import com.intellij.remoteServer.configuration.RemoteServersManager

object DockerUtils {
  /** The Docker connections the user has configured. */
  @JvmStatic
  fun getDockerServers(): List<RemoteServer<DockerCloudConfiguration>> =
    RemoteServersManager.getInstance().getServers(DockerCloudType.getInstance())
}
