package com.intellij.docker.runtimes

/**
 * Gives the details view of a runtime's node.
 */
interface DockerRuntimeDetailsProvider
