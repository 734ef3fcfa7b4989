package com.intellij.docker

/**
 * True for any DockerTransitionStatus value: STOPPING, STARTING or DELETING.
 */
val DockerStatus.isTransition get() = this is DockerTransitionStatus
