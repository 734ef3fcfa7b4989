package com.intellij.docker.runtimes.presentation

/** A node of something the engine holds (a network, a volume, an image). */
abstract class DockerPhysicalRuntimePresentation : DockerRuntimePresentation()
