package com.intellij.docker.remote.run.runtime;

import java.io.File;

import org.jetbrains.annotations.NotNull;

/**
 * An image to build: its name and its build context as a tar (the Dockerfile at its root); with removeIntermediate,
 * the build's intermediate containers are removed even when it fails.
 */
public final class DockerAgentBuildImageConfig {
  private final String myImageName;
  private final File myArchive;
  private final boolean myRemoveIntermediate;

  public DockerAgentBuildImageConfig(@NotNull String imageName, @NotNull File archive, boolean removeIntermediate) {
    myImageName = imageName;
    myArchive = archive;
    myRemoveIntermediate = removeIntermediate;
  }

  public @NotNull String getImageName() {
    return myImageName;
  }

  public @NotNull File getArchive() {
    return myArchive;
  }

  public boolean isRemoveIntermediate() {
    return myRemoveIntermediate;
  }
}
