/*
 * Declares what a network node offers: its backing agent network and engine model, a details view,
 * deletion, inspection, and connecting or disconnecting containers by id, each finishing through a
 * future.
 */
package com.intellij.docker.runtimes

import com.github.dockerjava.api.model.ContainerNetwork
import com.github.dockerjava.api.model.Network
import com.intellij.docker.agent.DockerAgentNetwork
import java.util.concurrent.CompletableFuture

/**
 * A network node of a connection's tree.
 */
abstract class DockerNetworkRuntime(context: DockerRuntimeContext, name: String) : DockerRuntimeBase(context, name), DockerPhysicalRuntime<DockerAgentNetwork> {
  abstract val detailsProvider: DockerRuntimeDetailsProvider

  abstract override fun getAgentApplication(): DockerAgentNetwork

  abstract fun getNetwork(): Network

  abstract fun deleteNetwork(): CompletableFuture<Unit>

  abstract fun promiseInspection(): CompletableFuture<Network>

  abstract fun connectContainer(containerId: String, config: ContainerNetwork?): CompletableFuture<Boolean>

  abstract fun disconnectContainer(containerId: String): CompletableFuture<Boolean>

  abstract fun isPredefined(): Boolean

  /**
   * Finds another physical runtime of the tree by its engine id; the result is null when none
   * matches.
   */
  abstract fun findRuntimeById(id: String): DockerPhysicalRuntime<*>?
}
