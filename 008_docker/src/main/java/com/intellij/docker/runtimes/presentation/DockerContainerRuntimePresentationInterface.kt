/*
 * Marker contract for container presentations; declares nothing beyond
 * DockerRuntimePresentationInterface.
 */
package com.intellij.docker.runtimes.presentation

import com.intellij.docker.runtimes.presentation.api.DockerRuntimePresentationInterface

interface DockerContainerRuntimePresentationInterface: DockerRuntimePresentationInterface {

}
