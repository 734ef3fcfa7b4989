package com.intellij.docker.utils

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.DockerCloudType
import com.intellij.remoteServer.configuration.RemoteServer
import com.intellij.remoteServer.configuration.RemoteServersManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.future.await
import kotlinx.coroutines.withContext
import java.util.concurrent.CompletableFuture

object DockerUtils {
  /** The Docker connections the user has configured. */
  @JvmStatic
  fun getDockerServers(): List<RemoteServer<DockerCloudConfiguration>> =
    RemoteServersManager.getInstance().getServers(DockerCloudType.getInstance())

  /** The connection to the engine a new connection points at (DOCKER_HOST, else the local socket), added when there is none. */
  @JvmStatic
  fun getOrCreateDockerLocalServer(): RemoteServer<DockerCloudConfiguration> {
    val apiUrl = DockerCloudType.getInstance().createDefaultConfiguration().apiUrl
    return getDockerServers().find { it.configuration.apiUrl == apiUrl } ?: RemoteServersManager.getInstance()
      .createServer(DockerCloudType.getInstance(), "Docker").also { RemoteServersManager.getInstance().addServer(it) }
  }
}

/** Waits for the future off the UI thread; a failure is thrown as its cause. */
suspend fun <T> CompletableFuture<T>.awaitOnIO(): T = withContext(Dispatchers.IO) { await() }
