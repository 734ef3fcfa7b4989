package com.intellij.docker.runtimes

import com.intellij.docker.runtimes.presentation.api.DockerParentRuntimePresentationInterface
import kotlinx.coroutines.flow.FlowCollector

// Maps every upstream signal to the runtime's current list of children.
class RuntimeChildrenCollector<T>(
  private val collector: FlowCollector<Any?>,
  private val runtime: DockerParentRuntimePresentationInterface) :
  FlowCollector<T> {
  /**
   * The value only triggers the emission and never affects what goes downstream.
   */
  override suspend fun emit(value: T) {
    collector.emit(runtime.children)
  }
}
