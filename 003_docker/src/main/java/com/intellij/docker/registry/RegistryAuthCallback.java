package com.intellij.docker.registry;

import org.jetbrains.annotations.NotNull;

/**
 * The outcome of logging in to an image registry through the engine.
 */
public interface RegistryAuthCallback {
  void succeeded();

  void errorOccurred(@NotNull String errorMessage);
}
