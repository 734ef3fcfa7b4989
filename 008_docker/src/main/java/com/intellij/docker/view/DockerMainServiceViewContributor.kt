/*
 * Root contributor of the Docker tree in the Services view. getServices opens each project once.
 * open launches a coroutine that asks the backend to add a default server and connect the known
 * servers. The coroutine then collects server events into a copy-on-write list of server
 * presentations and publishes a reset after each event. The list lives in servers until the
 * project is disposed; then the job is cancelled and every node is disposed. Nodes below a server
 * come from each presentation's own contributor.
 */
package com.intellij.docker.view

import com.intellij.docker.DockerMainCoroutineScopeHolder
import com.intellij.docker.runtimes.presentation.DockerServerRuntimePresentation
import com.intellij.docker.splitApi.DockerMainServiceViewContributorRpc
import com.intellij.docker.splitApi.DockerServerRuntimeEventDto
import com.intellij.docker.splitApi.DockerServerRuntimeRpc
import com.intellij.execution.services.ServiceEventListener
import com.intellij.execution.services.ServiceViewContributor
import com.intellij.execution.services.ServiceViewDescriptor
import com.intellij.execution.services.SimpleServiceViewDescriptor
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.platform.project.projectId
import icons.DockerIcons
import kotlinx.coroutines.launch
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The split-mode frontend's Docker tree in the Services view: one node per server the backend's server runtimes flow
 * names, each following its status and children over RPC.
 */
class DockerMainServiceViewContributor : ServiceViewContributor<DockerRuntimeServiceViewContributor> {
  /**
   * Keyed by project. The values are the live lists open returns; the collecting coroutine changes
   * them while getServices reads them.
   */
  private val servers = ConcurrentHashMap<Project, MutableList<DockerServerRuntimePresentation>>()

  override fun getViewDescriptor(): ServiceViewDescriptor = VIEW_DESCRIPTOR

  /**
   * computeIfAbsent runs open only on the first call for a project; later calls map the current
   * list to the nodes' contributors.
   */
  override fun getServices(project: Project): List<DockerRuntimeServiceViewContributor> =
    servers.computeIfAbsent(project) { open(it) }.map { it.serviceViewContributor }

  override fun getServiceDescriptor(service: DockerRuntimeServiceViewContributor): ServiceViewDescriptor = service.viewDescriptor

  /** Opens the view for the project: asks the backend for its servers and follows them. */
  private fun open(project: Project): MutableList<DockerServerRuntimePresentation> {
    // Copy-on-write, so getServices can iterate while the event coroutine adds or removes nodes.
    val nodes = CopyOnWriteArrayList<DockerServerRuntimePresentation>()
    // The coroutine runs in the Docker main scope, not the project's, so the project disposer
    // below cancels it explicitly.
    val job = DockerMainCoroutineScopeHolder.getInstance().launch {
      DockerMainServiceViewContributorRpc.getInstance().addDefaultServerAfterServiceViewOpeningIfNeeded()
      DockerMainServiceViewContributorRpc.getInstance().connectToKnownDockerServers(project.projectId())
      // The backend's event flow replays earlier events to a new collector, so Added is checked
      // against existing ids. For example, two Added events for one id yield one node.
      DockerServerRuntimeRpc.getInstance().getServerRuntimeFlow(project.projectId()).collect { event ->
        when (event) {
          is DockerServerRuntimeEventDto.Added -> if (nodes.none { it.uniqueId.toString() == event.id }) {
            nodes.add(DockerServerRuntimePresentation(UUID.fromString(event.id), event.name, project).also { it.trackStatusAndChildren() })
          }
          is DockerServerRuntimeEventDto.Removed -> nodes.filter { it.uniqueId.toString() == event.id }.forEach {
            // The node leaves the list first, so getServices stops showing it, and is disposed
            // after. Every node with that id is handled.
            nodes.remove(it)
            Disposer.dispose(it)
          }
        }
        // A reset is published for every event, including a repeated Added that changed nothing.
        publishReset { "server runtime event: $event" }
      }
    }
    // The collector is cancelled first, so no event can add a node after the list is cleared. The
    // map entry is dropped, then the remaining nodes are disposed and removed.
    Disposer.register(project) {
      job.cancel()
      servers.remove(project)
      nodes.forEach { Disposer.dispose(it) }
      nodes.clear()
    }
    return nodes
  }

  companion object {
    private val VIEW_DESCRIPTOR = SimpleServiceViewDescriptor("Docker", DockerIcons.Docker)

    /** Asks the Services view to draw the node's part of the tree again. */
    fun refresh(contributor: DockerRuntimeServiceViewContributor, message: () -> String) {
      // The node's name is prefixed to the message for the debug log only; the reset itself covers
      // the whole contributor.
      publishReset { "${contributor.presentation.presentableName}: ${message()}" }
    }

    private fun publishReset(message: () -> String) {
      logger<DockerMainServiceViewContributor>().debug(message())
      // The reset event names this contributor class, so the Services view rebuilds the whole
      // Docker tree rather than one node.
      ApplicationManager.getApplication().messageBus.syncPublisher(ServiceEventListener.TOPIC)
        .handle(ServiceEventListener.ServiceEvent.createResetEvent(DockerMainServiceViewContributor::class.java))
    }
  }
}
