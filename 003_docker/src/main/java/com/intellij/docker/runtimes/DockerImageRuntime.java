package com.intellij.docker.runtimes;

import com.intellij.docker.registry.DockerRepositoryModel;
import com.intellij.openapi.project.Project;

import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.NotNull;

/**
 * An image node's runtime, as the image actions of {@code action.images} work on it.
 */
public interface DockerImageRuntime {
  /**
   * The image's tags as its node shows them, joined by ", ".
   */
  @NotNull String getPresentableName();

  /**
   * Pushes the image where the push dialog's model says; the future completes when the push has ended.
   */
  @NotNull CompletableFuture<Void> push(@NotNull Project project, @NotNull DockerRepositoryModel model);
}
