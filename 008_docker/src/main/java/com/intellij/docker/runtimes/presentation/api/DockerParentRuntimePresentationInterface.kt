package com.intellij.docker.runtimes.presentation.api

/** A node of the frontend's Docker tree that has nodes below it. */
interface DockerParentRuntimePresentationInterface {
  val children: List<DockerRuntimePresentationInterface>
}
