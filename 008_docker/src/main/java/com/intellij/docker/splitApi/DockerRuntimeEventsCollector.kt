package com.intellij.docker.splitApi

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.remoteServer.configuration.RemoteServer
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

/** A project's server runtimes added and removed; the last ones are replayed to a new collector, as the registry tree's are. */
@Service(Service.Level.PROJECT)
class DockerRuntimeEventsCollector(private val project: Project) {
  private val events = MutableSharedFlow<DockerServerRuntimeEventDto>(replay = 64)

  fun getServerEvents(): Flow<DockerServerRuntimeEventDto> = events

  fun fireServerRuntimeAdded(server: RemoteServer<*>) {
    events.tryEmit(DockerServerRuntimeEventDto.Added(server.uniqueId.toString(), server.name))
  }

  fun fireServerRuntimeRemoved(server: RemoteServer<*>) {
    events.tryEmit(DockerServerRuntimeEventDto.Removed(server.uniqueId.toString()))
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): DockerRuntimeEventsCollector = project.getService(DockerRuntimeEventsCollector::class.java)
  }
}
