package com.intellij.docker.view.details

import com.intellij.docker.runtimes.DockerNetworkRuntime
import com.intellij.docker.runtimes.DockerRuntimeDetailsProvider

/**
 * The details of a network node.
 */
class DockerNetworkRuntimeDetailsProvider(val runtime: DockerNetworkRuntime) : DockerRuntimeDetailsProvider
