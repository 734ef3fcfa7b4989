package com.intellij.docker.debug;

import java.io.File;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Changes a deployment so that a debugger can attach to what it runs.
 *
 * @param <T> the debug settings the transformer applies
 */
public interface DebugDeploymentTransformer<T> {
  /**
   * The compose files to run instead of the given ones, in the same order; the result may add
   * override files.
   */
  @NotNull List<File> patchComposeFiles(@NotNull List<File> composeFiles);
}
