/*
 * Service-view nodes that mirror Docker runtimes kept on a backend are built on this sealed base,
 * and each node is identified by its uniqueId. trackStatusAndChildren starts two coroutines in a
 * per-runtime scope. They collect the status and children flows over RPC, store each result in an
 * atomic reference and refresh the service view contributor. Children are built from DTOs by
 * toPresentation, registered with Disposer under their parent, and start tracking themselves, so
 * the tree fills in recursively. dispose cancels that scope and removes this runtime's tab manager
 * entries from the project's user data.
 */
package com.intellij.docker.runtimes.presentation

import com.intellij.docker.DockerMainCoroutineScopeHolder
import com.intellij.docker.DockerStatus
import com.intellij.docker.UnknownDockerStatus
import com.intellij.docker.runtimes.presentation.api.DockerRuntimePresentationInterface
import com.intellij.docker.splitApi.ComposeApplicationRuntimeDto
import com.intellij.docker.splitApi.ComposeServiceNonPhysicalRuntimeDto
import com.intellij.docker.splitApi.ComposeServiceRuntimeDto
import com.intellij.docker.splitApi.ContainersGroupDto
import com.intellij.docker.splitApi.DevcontainersGroupDto
import com.intellij.docker.splitApi.DockerApplicationRuntimeDto
import com.intellij.docker.splitApi.DockerDeferredRuntimeDto
import com.intellij.docker.splitApi.DockerImageRuntimeDto
import com.intellij.docker.splitApi.DockerNetworkRuntimeDto
import com.intellij.docker.splitApi.DockerRuntimeDto
import com.intellij.docker.splitApi.DockerServiceViewUiUpdatesRpc
import com.intellij.docker.splitApi.DockerVolumeRuntimeDto
import com.intellij.docker.splitApi.ImagesGroupDto
import com.intellij.docker.splitApi.NetworksGroupDto
import com.intellij.docker.splitApi.VolumesGroupDto
import com.intellij.docker.splitApi.convertDtoToDockerStatus
import com.intellij.docker.ui.scaffold.Scaffold
import com.intellij.docker.view.DockerMainServiceViewContributor
import com.intellij.docker.view.DockerRuntimeServiceViewContributor
import com.intellij.docker.view.details.ITabManager
import com.intellij.execution.services.ServiceViewItemState
import com.intellij.ide.projectView.PresentationData
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.util.UserDataHolderEx
import com.intellij.platform.project.projectId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import java.util.IdentityHashMap
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference

sealed class DockerRuntimePresentation : DockerRuntimePresentationInterface, UserDataHolderEx {

  companion object {
    /**
     * The receiver is cast to UserDataHolder, so it must implement it; every
     * DockerRuntimePresentation does, through the delegating methods at the end of the class.
     */
    internal fun <T : DockerRuntimePresentationInterface> T.setDeferredRuntime(promise: DockerDeferredRuntimePresentation) {
      (this as UserDataHolder).putUserData(DEFERRED_RUNTIME_PRESENTATION_KEY, promise)
    }

    /**
     * A deferred presentation is its own deferred runtime; any other receiver yields whatever
     * setDeferredRuntime stored, or null if nothing was stored.
     */
    internal fun <T : DockerRuntimePresentationInterface> T.getDeferredRuntime(): DockerDeferredRuntimePresentation? {
      if (this is DockerDeferredRuntimePresentation) return this
      else return (this as UserDataHolder).getUserData(DEFERRED_RUNTIME_PRESENTATION_KEY)
    }

    /**
     * This map lives in the project's user data and is keyed by identity, so two presentations
     * that are equal by uniqueId still get separate tab managers.
     */
    private val TAB_MANAGER_KEY: Key<IdentityHashMap<DockerRuntimePresentationInterface, ITabManager>> =
      com.intellij.openapi.util.Key.create<IdentityHashMap<DockerRuntimePresentationInterface, ITabManager>>("docker tab managers")

    private val DEFERRED_RUNTIME_PRESENTATION_KEY: Key<DockerDeferredRuntimePresentation> =
      com.intellij.openapi.util.Key.create<DockerDeferredRuntimePresentation>("docker.deferred.runtime.presentation")
  }

  private val userDataHolder = UserDataHolderBase()

  /**
   * This holds UnknownDockerStatus until the first backend status arrives, and getStatus and the
   * node icon read it.
   */
  internal val backendRuntimeStatus = AtomicReference<DockerStatus>(UnknownDockerStatus)

  override fun hashCode(): Int = uniqueId.hashCode()

  /**
   * Equality and hashCode depend only on uniqueId, so instances of different subclasses with the
   * same id compare equal.
   */
  override fun equals(other: Any?): Boolean = (other as? DockerRuntimePresentation)?.uniqueId == uniqueId

  /**
   * The whole list is replaced on each backend update, so a caller of children gets a snapshot
   * that later updates never mutate.
   */
  internal val childrenRef = AtomicReference<List<DockerRuntimePresentationInterface>>(emptyList())

  val children: List<DockerRuntimePresentationInterface>
    get() = childrenRef.get()

  protected val backendRequestsScope: CoroutineScope =
    DockerMainCoroutineScopeHolder.getInstance().createNamedChildScope("Docker runtime id:${uniqueId} - service view requests")

  internal fun trackStatusAndChildren() {
    // Both collectors run until backendRequestsScope is cancelled in dispose; each emission
    // triggers a refresh of this runtime's contributor.
    backendRequestsScope.launch {
      DockerServiceViewUiUpdatesRpc.getInstance().getRuntimeStatusFlow(uniqueId.toString(), project.projectId()).collect { statusDto ->
        val status = statusDto.convertDtoToDockerStatus()
        backendRuntimeStatus.set(status)
        DockerMainServiceViewContributor.refresh(serviceViewContributor) { "runtime with id=${uniqueId} got status from backend: ${statusDto}" }
      }
    }
    backendRequestsScope.launch {
      DockerServiceViewUiUpdatesRpc.getInstance().getRuntimeChildrenFlow(uniqueId.toString(), project.projectId()).collect { children ->
        val childList = children.map {
          // toPresentation already calls trackStatusAndChildren on the new child, so each child
          // subscribes to its own status and children.
          val presentation = it.toPresentation()
          // Registering under the parent means that disposing the parent also disposes the
          // children it holds at that moment.
          Disposer.register(this@DockerRuntimePresentation, presentation)
          presentation
        }
        // Every update builds fresh instances, even for ids that were already present. The old
        // list is swapped out first and then disposed, which cancels the old instances' request
        // scopes.
        val oldChildList = childrenRef.getAndSet(childList)
        oldChildList.forEach { Disposer.dispose(it) }
        DockerMainServiceViewContributor.refresh(serviceViewContributor) { "runtime with id=${uniqueId} got children list from backend: ${children}" }
      }
    }
  }

  override fun dispose() {
    backendRequestsScope.cancel()

    // Drop the tab manager registered for this runtime (or its live deferred runtime) and any other entries pointing to it
    val tabManagers = project.getUserData(TAB_MANAGER_KEY)
    // The key is the deferred runtime if one is set and not disposed, otherwise this presentation,
    // so the manager is looked up under the same object it was registered for.
    val tabManager = tabManagers?.remove(getDeferredRuntime()?.takeIf { !it.isDisposed } ?: this@DockerRuntimePresentation)
    if (tabManager != null) {
      // Any other keys mapped to the same manager instance, compared by identity, are dropped too,
      // so no stale entry keeps it reachable.
      tabManagers?.entries?.removeIf { it.value === tabManager }
    }
  }

  override fun isDisposed(): Boolean = false

  override val serviceViewContributor: DockerRuntimeServiceViewContributor by lazy {
    DockerRuntimeServiceViewContributor(this)
  }

  override fun getHeaderComponent(scaffold: Scaffold): Scaffold.SimpleSegment {
    return Scaffold.SimpleSegment.EMPTY
  }

  /**
   * The icon, tooltip and location all come from the current backend status; a null description
   * leaves the location string unset.
   */
  override fun getNodePresentation(state: ServiceViewItemState): PresentationData = PresentationData().apply {
    setIcon(getStatus().icon)
    setPresentableText(presentableName)
    setTooltip(getStatus().text.get())
    setLocationString(getStatus().description?.get())
  }

  override fun getStatus(): DockerStatus = backendRuntimeStatus.get()

  private fun DockerRuntimeDto.toPresentation(): DockerRuntimePresentation {
    // UUID.fromString throws IllegalArgumentException if the backend id is not a valid UUID, which
    // ends the collecting coroutine for this update.
    val uuid = UUID.fromString(this.id)

    // Named DTOs pass their name to the presentation, while group DTOs pass only the id and
    // project.
    return when (this) {
      is ComposeApplicationRuntimeDto -> {
        ComposeApplicationRuntimePresentation(uuid, this.name, project)
      }
      is ComposeServiceRuntimeDto -> {
        ComposeServiceRuntimePresentation(uuid, this.name, project)
      }
      is ComposeServiceNonPhysicalRuntimeDto -> {
        ComposeServiceNonPhysicalRuntimePresentation(uuid, this.name, project)
      }
      is DockerVolumeRuntimeDto -> {
        DockerVolumeRuntimeImplPresentation(uuid, this.name, project)
      }
      is DockerApplicationRuntimeDto -> {
        DockerApplicationRuntimePresentation(uuid, this.name, project)
      }
      is DockerNetworkRuntimeDto -> {
        DockerNetworkRuntimeImplPresentation(uuid, this.name, project)
      }
      is DockerImageRuntimeDto -> {
        DockerImageRuntimeImplPresentation(uuid, this.name, project)
      }
      is DockerDeferredRuntimeDto -> {
        DockerDeferredRuntimePresentation(uuid, this.name, project)
      }
      is DevcontainersGroupDto -> {
        DevcontainersGroupRuntimePresentation(uuid, project)
      }
      is ContainersGroupDto -> {
        ContainersGroupRuntimePresentation(uuid, project)
      }
      is ImagesGroupDto -> {
        ImagesGroupRuntimePresentation(uuid, project)
      }
      is NetworksGroupDto -> {
        NetworksGroupRuntimePresentation(uuid, project)
      }
      is VolumesGroupDto -> {
        VolumesGroupRuntimePresentation(uuid, project)
      }
    }.also { it.trackStatusAndChildren() }
  }

  /**
   * All user-data access is delegated to the private UserDataHolderBase, which is where the
   * deferred-runtime key lives.
   */
  override fun <T : Any?> putUserDataIfAbsent(key: Key<T>, value: T & Any): T & Any = userDataHolder.putUserDataIfAbsent(key, value)
  override fun <T : Any?> replace(key: Key<T>, oldValue: T?, newValue: T?) = userDataHolder.replace(key, oldValue, newValue)
  override fun <T : Any?> getUserData(key: Key<T>) = userDataHolder.getUserData(key)
  override fun <T : Any?> putUserData(key: Key<T>, value: T?) = userDataHolder.putUserData(key, value)
}
