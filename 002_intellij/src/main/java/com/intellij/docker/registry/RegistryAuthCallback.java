/*
 * Callback told either that a registry authentication succeeded or, on failure, the error message.
 */
package com.intellij.docker.registry;

public interface RegistryAuthCallback {
  void succeeded();

  void errorOccurred(String message);
}
