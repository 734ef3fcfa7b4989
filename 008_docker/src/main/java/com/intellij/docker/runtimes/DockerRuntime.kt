package com.intellij.docker.runtimes

import com.intellij.docker.DockerStatus
import com.intellij.docker.splitApi.DockerRuntimeDto
import com.intellij.docker.view.DockerServiceViewContributor
import com.intellij.execution.services.ServiceViewContributor
import com.intellij.execution.services.ServiceViewDescriptor
import com.intellij.execution.services.ServiceViewProvidingContributor
import com.intellij.ide.rpc.ComponentDirectTransferId
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow
import java.util.UUID
import javax.swing.JComponent

/**
 * A node of a project's Docker tree on the backend, as the split-mode frontend reaches it by its id: its status and
 * children as they change, its kind and name, its details and its remover; the node itself is the 007 tree's.
 */
abstract class DockerRuntime(val project: Project, val uniqueId: UUID) {
  protected abstract fun currentStatus(): DockerStatus
  protected abstract fun currentChildren(): List<DockerRuntime>

  /** Whether a node of the 007 tree (its service object) is this runtime's. */
  protected abstract fun isNodeOf(node: Any): Boolean

  abstract fun toDto(): DockerRuntimeDto?

  /** The current status first, then each change. */
  val dockerStatusFlow: Flow<DockerStatus> get() = polled { currentStatus() }

  /** The current children first, then each change. */
  val childrenFlow: Flow<List<DockerRuntime>> get() = polled { currentChildren() }

  @Volatile
  private var details: JComponent? = null

  /** What the 007 view shows for this node; kept until [disposeDetails]. */
  fun getDetailsPresentationDto(): ComponentDirectTransferId? {
    val component = details ?: findDescriptor()?.contentComponent ?: return null
    details = component
    return ComponentDirectTransferId(component)
  }

  fun disposeDetails() {
    (details as? Disposable)?.let { Disposer.dispose(it) }
    details = null
  }

  /** What the 007 view's Delete runs for this node. */
  fun getRemover(): Runnable? = findDescriptor()?.remover

  private fun findDescriptor(): ServiceViewDescriptor? = find(DockerServiceViewContributor())

  @Suppress("UNCHECKED_CAST")
  private fun find(contributor: ServiceViewContributor<*>): ServiceViewDescriptor? {
    for (service in (contributor as ServiceViewContributor<Any>).getServices(project)) {
      val node = (service as? ServiceViewProvidingContributor<*, *>)?.asService() ?: service
      if (isNodeOf(node)) return contributor.getServiceDescriptor(service)
      (service as? ServiceViewContributor<*>)?.let { find(it) }?.let { return it }
    }
    return null
  }

  override fun toString(): String = "${javaClass.simpleName}($uniqueId)"

  private fun <T> polled(value: () -> T): Flow<T> = flow {
    while (true) {
      emit(value())
      delay(POLL_MILLIS)
    }
  }.distinctUntilChanged()

  companion object {
    private const val POLL_MILLIS = 250L
  }
}
