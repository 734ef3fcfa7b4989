/*
 * Contract for deferred nodes; presentableName and project are declared again from the supertype,
 * and title is a Supplier so its text is produced when read.
 */
package com.intellij.docker.runtimes.presentation

import com.intellij.docker.runtimes.presentation.api.DockerRuntimePresentationInterface
import com.intellij.docker.ui.scaffold.Scaffold
import com.intellij.openapi.project.Project
import java.util.function.Supplier

interface DockerDeferredRuntimePresentationInterface : DockerRuntimePresentationInterface {
  override val presentableName: String
  val title: Supplier<String>
  override val project: Project

  override fun getHeaderComponent(scaffold: Scaffold): Scaffold.SimpleSegment
}
