/*
 * Wraps one agent-side Docker network as a runtime: it reads the network's metadata, deletes it,
 * connects and disconnects containers, and caches an inspection. Each agent call goes through
 * makeAgentPromise, so the work runs on the task executors and results come back as futures.
 * Deletion uses the base class's status transition. A newly set agent network resets the status to
 * the shared configured status. Container runtimes are looked up through the registry function
 * given to the constructor.
 */
package com.intellij.docker.runtimes

import com.github.dockerjava.api.model.ContainerNetwork
import com.github.dockerjava.api.model.Network
import com.intellij.docker.DockerDeploymentStatus
import com.intellij.docker.agent.DockerAgentApplication
import com.intellij.docker.agent.DockerAgentNetwork
import com.intellij.docker.i18n.DockerBundle.message
import com.intellij.docker.view.details.DockerNetworkRuntimeDetailsProvider
import com.intellij.openapi.util.NlsSafe
import java.util.concurrent.CompletableFuture

class DockerNetworkRuntimeImpl(context: DockerRuntimeContext, private var agentNetwork: DockerAgentNetwork, private val registry: (String) -> DockerPhysicalRuntime<*>?) : DockerNetworkRuntime(context, agentNetwork.uniqueName) {
  override val detailsProvider: DockerRuntimeDetailsProvider = DockerNetworkRuntimeDetailsProvider(this)

  companion object {
    @NlsSafe
    private const val HOST = "host"

    @NlsSafe
    private const val BRIDGE = "bridge"

    @NlsSafe
    private const val NONE = "none"

    // Created on first use and shared by every network runtime: DEPLOYED with the localized
    // configured text.
    private val SHARED_STATUS by lazy { DockerDeploymentStatus.DEPLOYED.withCustomText(message("docker.service.status.text.configured")) }
  }

  private var inspection: CompletableFuture<Network>? = null

  /**
   * Evaluated once, from the network name seen at construction.
   */
  private val isPredefined = setOf(HOST, BRIDGE, NONE).contains(agentNetwork.network.name)

  override fun internalSetAgentApplication(application: DockerAgentApplication) {
    // The cast throws ClassCastException if any other kind of agent application is passed.
    agentNetwork = application as DockerAgentNetwork
    onSetAgentApplication()
  }

  override fun onSetAgentApplication() {
    super.onSetAgentApplication()
    // silentlySetStatus ignores this while a status transition such as deletion is running.
    silentlySetStatus(SHARED_STATUS)
  }

  override fun getAgentApplication(): DockerAgentNetwork = agentNetwork

  override fun getNetwork(): Network = agentNetwork.network

  override fun deleteNetwork(): CompletableFuture<Unit> {
    // Networks named host, bridge or none fail at once, without calling the agent.
    if (isPredefined()) {
      return CompletableFuture.failedFuture(IllegalStateException("Pre-defined network cannot be removed"))
    }
    else {
      // The status shows DELETING right away and DELETED once the agent call ends, whether it
      // succeeded or failed.
      return runStatusTransition(DockerDeploymentStatus.DELETING, DockerDeploymentStatus.DELETED) {
        agentNetwork.deleteNetwork()
      }
    }
  }

  override fun promiseInspection(): CompletableFuture<Network> {
    // The first call starts reinspect and keeps its future. Later calls get that same future, even
    // a failed one, until forgetInspection clears it.
    return inspection ?: makeAgentPromise {
      agentNetwork.reinspect()
    }.also {
      inspection = it
    }
  }

  /**
   * The next promiseInspection then starts a fresh reinspect.
   */
  fun forgetInspection() {
    inspection = null
  }

  override fun connectContainer(containerId: String, config: ContainerNetwork?): CompletableFuture<Boolean> {
    return makeAgentPromise {
      agentNetwork.connectContainer(containerId, config)
    }
  }

  override fun disconnectContainer(containerId: String): CompletableFuture<Boolean> {
    return makeAgentPromise {
      agentNetwork.disconnectContainer(containerId)
    }
  }

  override fun isPredefined(): Boolean = isPredefined

  /**
   * Returns null when the registry knows no runtime with that id.
   */
  override fun findRuntimeById(id: String): DockerPhysicalRuntime<*>? = registry.invoke(id)
}
