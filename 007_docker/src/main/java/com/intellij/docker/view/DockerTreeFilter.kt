/*
 * Holds three hide flags for the Docker tree in one application-wide instance and decides for each
 * node whether it shows. The setters only change the flags, and acceptNode reads them each time it
 * is called, so a change takes effect on the next pass over the tree. Proxy hands this same
 * instance to the split-mode backend, so both sides share the flags.
 */
package com.intellij.docker.view

import com.intellij.docker.DockerDeploymentStatus
import com.intellij.docker.action.DockerActionUtils
import com.intellij.docker.runtimes.DockerApplicationRuntime
import com.intellij.docker.splitApi.DockerTreeFilterProxy
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.remoteServer.impl.runtime.ui.tree.DeploymentNode

/**
 * The filter of the Docker tree; it is kept for the life of the application.
 */
class DockerTreeFilter : DockerTreeFilterInterface {
  /**
   * Volatile, so a flag set on one thread is seen by the threads that filter the tree, without
   * locking.
   */
  @Volatile
  private var stoppedContainersHidden = false

  @Volatile
  private var devcontainersNodeHidden = false

  @Volatile
  private var untaggedImagesHidden = false

  override fun areStoppedContainersHidden(): Boolean = stoppedContainersHidden

  override fun setStoppedContainersHidden(hidden: Boolean) {
    stoppedContainersHidden = hidden
  }

  override fun areDevcontainersNodeHidden(): Boolean = devcontainersNodeHidden

  override fun setDevcontainersNodeHidden(hidden: Boolean) {
    devcontainersNodeHidden = hidden
  }

  override fun areUntaggedImagesHidden(): Boolean = untaggedImagesHidden

  override fun setUntaggedImagesHidden(hidden: Boolean) {
    untaggedImagesHidden = hidden
  }

  /**
   * False for a stopped container or an untagged image while those are hidden.
   */
  fun acceptNode(node: AbstractTreeNode<*>): Boolean {
    // A node is kept whenever it is not a DeploymentNode or its runtime is not a
    // DockerApplicationRuntime.
    val runtime = (node as? DeploymentNode)?.deployment?.runtime as? DockerApplicationRuntime ?: return true
    if (stoppedContainersHidden && DockerActionUtils.isContainerRuntime(runtime) &&
        runtime.status == DockerDeploymentStatus.STOPPED.status) {
      return false
    }
    // An image whose repo tags are null or empty counts as untagged.
    if (untaggedImagesHidden && DockerActionUtils.isImageRuntime(runtime) && runtime.imageRepoTags.isNullOrEmpty()) {
      return false
    }
    return true
  }

  /**
   * The backend's filter proxy: always enabled, it hands out the application's filter.
   */
  class Proxy : DockerTreeFilterProxy {
    override fun isEnabled(): Boolean = true

    override fun getTreeFilter(): DockerTreeFilterInterface = getInstance()
  }

  companion object {
    private val INSTANCE = DockerTreeFilter()

    @JvmStatic
    fun getInstance(): DockerTreeFilter = INSTANCE
  }
}
