/*
 * Represents one engine volume in the tree, holding the agent volume it was built from and
 * replacing it when the tree is refreshed. Each replacement marks it deployed with a configured
 * text. Deleting the volume first collects, from a dependency graph, the containers that use it.
 * Those containers are removed before the volume itself, inside a status transition from deleting
 * to deleted.
 */
package com.intellij.docker.runtimes

import com.intellij.docker.DockerDeploymentStatus
import com.intellij.docker.agent.DockerAgentApplication
import com.intellij.docker.agent.DockerAgentVolume
import com.intellij.docker.agent.delete.helper.DockerApplicationDependenciesGraph
import com.intellij.docker.agent.delete.helper.computeVolumeDependenciesGraph
import com.intellij.docker.i18n.DockerBundle.message
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import kotlinx.coroutines.runBlocking
import java.util.concurrent.CompletableFuture

/**
 * A volume node of a connection's tree.
 */
class DockerVolumeRuntimeImpl(context: DockerRuntimeContext, private var agentVolume: DockerAgentVolume) :
  DockerRuntimeBase(context, agentVolume.uniqueName), DockerPhysicalRuntime<DockerAgentVolume> {

  override fun internalSetAgentApplication(application: DockerAgentApplication) {
    // The cast throws ClassCastException if another kind of agent application is passed in.
    agentVolume = application as DockerAgentVolume
    onSetAgentApplication()
  }

  override fun onSetAgentApplication() {
    super.onSetAgentApplication()
    silentlySetStatus(DockerDeploymentStatus.DEPLOYED.withCustomText(message("docker.service.status.text.configured")))
  }

  override fun getAgentApplication(): DockerAgentVolume = agentVolume

  /**
   * Deletes the volume after the containers that use it; when there are such containers the user is
   * asked first, and a no deletes nothing.
   */
  fun deleteVolume(): CompletableFuture<Unit> {
    // runBlocking holds the calling thread until the graph has been computed through the agent, so
    // this method waits on the engine before any dialog appears.
    val graph = runBlocking { computeVolumeDependenciesGraph(listOf(agentVolume), context.agent) }
    val containers = graph.getNodes().filterIsInstance<DockerApplicationDependenciesGraph.Node.Container>().map { it.container }
    if (containers.isEmpty() ||
        Messages.showYesNoDialog(null as Project?, message("DockerVolumeRuntimeImpl.delete.used.by", agentVolume.name, containers.joinToString { it.name }),
                                 message("DockerVolumeRuntimeImpl.delete.title"), Messages.getWarningIcon()) == Messages.YES) {
      return runStatusTransition(DockerDeploymentStatus.DELETING, DockerDeploymentStatus.DELETED) {
        // Each using container is deleted before the volume is removed, all inside the same
        // transition.
        containers.forEach { it.deleteContainer() }
        context.agent.removeVolume(agentVolume.name)
      }
    }
    // Reached when the user answers no: nothing is deleted, and the returned future is already
    // complete.
    return CompletableFuture.completedFuture(Unit)
  }
}
