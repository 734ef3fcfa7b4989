package com.intellij.docker.compose.service.commands;

import org.jetbrains.annotations.NotNull;

/**
 * A container's volume that the services of a compose run share: the container (of an image), the volume's path in
 * it, the service it stands for and the container's name.
 */
public final class SharedVolume {
  private final String myImage;
  private final String myContainer;
  private final String myVolumePath;
  private final String myServiceName;
  private final String myContainerName;

  public SharedVolume(@NotNull String image, @NotNull String container, @NotNull String volumePath, @NotNull String serviceName,
                      @NotNull String containerName) {
    myImage = image;
    myContainer = container;
    myVolumePath = volumePath;
    myServiceName = serviceName;
    myContainerName = containerName;
  }

  @Override
  public String toString() {
    return myServiceName + " (" + myContainerName + " of " + myImage + ": " + myContainer + ", " + myVolumePath + ")";
  }
}
