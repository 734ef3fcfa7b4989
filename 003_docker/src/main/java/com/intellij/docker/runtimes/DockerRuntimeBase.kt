/*
 * Base class that keeps a Docker runtime's parent link and its displayed deployment status.
 * silentlySetStatus writes the status and applies it to the deployment without notifying anyone.
 * runStatusTransition shows an interim status, blocks silent updates, runs the operation through
 * makeAgentPromise and then sets the target status. Status changes made through the transition
 * publish a reset event to the Docker service view. Subclasses provide navigation targets by
 * overriding computeRuntimeNavigatable.
 */
package com.intellij.docker.runtimes

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.DockerDeploymentStatus
import com.intellij.docker.view.DockerServiceViewContributor
import com.intellij.execution.services.ServiceEventListener
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.pom.Navigatable
import com.intellij.remoteServer.configuration.RemoteServer
import com.intellij.remoteServer.runtime.Deployment
import com.intellij.remoteServer.runtime.deployment.DeploymentStatus
import java.util.concurrent.CompletableFuture

abstract class DockerRuntimeBase(context: DockerRuntimeContext, applicationName: String) : DockerDeploymentRuntimeBase(applicationName, context) {
  /**
   * With this default of null, computeNavigatable and computeVirtualFile return null unless a
   * subclass overrides it.
   */
  protected open fun computeRuntimeNavigatable(project: Project): DockerRuntimeNavigatable? = null

  /**
   * Null when there is no deployment model or connection, or when the server is not a
   * RemoteServer. The generic argument is not checked.
   */
  @Suppress("UNCHECKED_CAST")
  val server: RemoteServer<DockerCloudConfiguration>?
    get() = deploymentModel?.connection?.server as? RemoteServer<DockerCloudConfiguration>

  /**
   * Reads and writes deploymentModel under this name.
   */
  internal var deployment: Deployment?
    get() = deploymentModel
    set(value) {
      deploymentModel = value
    }

  fun removeDeployment() {
    deploymentModel.connection.undeploy(deploymentModel, null)
  }

  @Volatile
  private var myParent: DockerParentRuntime? = null

  @Volatile
  private var myStatusWithCustomText: DockerDeploymentStatus? = null

  /**
   * True while runStatusTransition's operation runs. silentlySetStatus drops updates during that
   * time.
   */
  @Volatile
  private var myIsOnStatusTransition: Boolean = false

  /**
   * The old parent hears of the removal before the new parent hears of the addition. Passing null
   * only detaches.
   */
  fun setParent(parent: DockerParentRuntime?) {
    myParent?.childRemoved(this)
    this.myParent = parent
    myParent?.childAdded(this)
  }

  override fun getParent(): DockerRuntimeBase? = myParent?.asDockerRuntime()

  protected fun silentlySetStatus(newStatus: DockerDeploymentStatus?) {
    // While a transition runs, updates such as the shared configured status are dropped, so the
    // interim status stays visible.
    if (!myIsOnStatusTransition) {
      myStatusWithCustomText = newStatus
      myStatusWithCustomText?.apply(deployment)
    }
  }

  protected fun <T> runStatusTransition(transitionStatus: DockerDeploymentStatus, targetStatus: DockerDeploymentStatus, op: () -> T): CompletableFuture<T> {
    // The interim status is set before the flag is raised, so this update is not blocked.
    updateStatusAndNotifyIfChanged(transitionStatus)
    myIsOnStatusTransition = true
    // The returned future is the whenComplete stage. Callers therefore see completion only after
    // the target status is set, and it carries op's result or exception.
    return makeAgentPromise { op() }
      .whenComplete { _, _ ->
        myIsOnStatusTransition = false
        // This runs after success or failure. The flag is cleared first, so this update is not
        // dropped.
        updateStatusAndNotifyIfChanged(targetStatus)
      }
  }

  private fun updateStatusAndNotifyIfChanged(newStatus: DockerDeploymentStatus) {
    // Compared before the write. A repeat of the same status is still applied to the deployment,
    // but nothing is published.
    val statusChanged = myStatusWithCustomText != newStatus
    silentlySetStatus(newStatus)
    if (statusChanged) {
      // Published synchronously on the application message bus as a reset event for
      // DockerServiceViewContributor.
      ApplicationManager.getApplication().messageBus.syncPublisher(ServiceEventListener.TOPIC).handle(ServiceEventListener.ServiceEvent.createResetEvent(DockerServiceViewContributor::class.java))
    }
  }

  override fun getStatus(): DeploymentStatus? {
    // Null until a status has been set.
    return myStatusWithCustomText?.status
  }

  override fun getStatusText(): String? {
    return myStatusWithCustomText?.customText
  }

  fun computeNavigatable(project: Project): Navigatable? {
    return computeRuntimeNavigatable(project)?.navigatable
  }

  fun computeVirtualFile(project: Project): VirtualFile? {
    return computeRuntimeNavigatable(project)?.virtualFile
  }

  companion object {
    @JvmStatic
    val LOG: Logger = Logger.getInstance(DockerRuntimeBase::class.java)
  }
}
