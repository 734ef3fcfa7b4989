package com.intellij.docker.compose.cli;

import com.intellij.docker.remote.run.runtime.RemoteDockerRuntime;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * {@code docker-compose down}: stops and removes the project's containers and networks, and on
 * request its volumes, orphan containers and images.
 */
public class DockerComposeDownCliBuilder extends AbstractDockerComposeCmdCliBuilder<DockerComposeDownCliBuilder> {
  private boolean myRemoveVolumes;
  private boolean myRemoveOrphans;
  private @NotNull ImageKind myRemoveImages = ImageKind.none;

  public DockerComposeDownCliBuilder(@NotNull RemoteDockerRuntime runtime) {
    super(runtime, "down");
  }

  public @NotNull DockerComposeDownCliBuilder withRemoveVolumes(boolean removeVolumes) {
    myRemoveVolumes = removeVolumes;
    return this;
  }

  public @NotNull DockerComposeDownCliBuilder withRemoveOrphans(boolean removeOrphans) {
    myRemoveOrphans = removeOrphans;
    return this;
  }

  public @NotNull DockerComposeDownCliBuilder withRemoveImages(@NotNull ImageKind removeImages) {
    myRemoveImages = removeImages;
    return this;
  }

  @Override
  protected void addCommandOptions(@NotNull List<String> commandLine) {
    if (myRemoveVolumes) {
      commandLine.add("--volumes");
    }
    if (myRemoveOrphans) {
      commandLine.add("--remove-orphans");
    }
    if (myRemoveImages != ImageKind.none) {
      commandLine.add("--rmi");
      commandLine.add(myRemoveImages.name());
    }
  }

  /**
   * The images {@code --rmi} removes; the names are the option's values.
   */
  public enum ImageKind {
    all, local, none
  }
}
