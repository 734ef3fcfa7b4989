/*
 * Abstract base that joins the general and container presentation contracts without adding any
 * members.
 */
package com.intellij.docker.runtimes.presentation

import com.intellij.docker.runtimes.presentation.api.DockerRuntimePresentationInterface

abstract class DockerContainerRuntimePresentation: DockerRuntimePresentationInterface, DockerContainerRuntimePresentationInterface
