package com.intellij.docker.action;

import com.intellij.docker.runtimes.DockerApplicationRuntime;

import org.jetbrains.annotations.Nullable;

/**
 * Tells what a runtime of the tree stands for: a container, or an image with no container.
 */
public final class DockerActionUtils {
  private DockerActionUtils() {
  }

  public static boolean isContainerRuntime(@Nullable DockerApplicationRuntime runtime) {
    return runtime != null && runtime.getContainerId() != null;
  }

  public static boolean isImageRuntime(@Nullable DockerApplicationRuntime runtime) {
    return runtime != null && runtime.getContainerId() == null && runtime.getImageId() != null;
  }
}
