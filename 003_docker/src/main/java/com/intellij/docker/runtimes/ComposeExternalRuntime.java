package com.intellij.docker.runtimes;

import org.jetbrains.annotations.NotNull;

/**
 * A compose project found on the engine through its containers' labels, not deployed from here.
 */
public class ComposeExternalRuntime extends ComposeApplicationRuntime {
  public ComposeExternalRuntime(@NotNull DockerRuntimeContext context, @NotNull String composeProject) {
    super(context, composeProject);
  }
}
