/*
 * Callback reporting an operation's step progress and final outcome.
 */
package com.intellij.docker.agent;

public interface DockerAgentProgressCallback {
  void step(String message, int current, int total);
  void succeeded(String message);
  void failed(String message);
}
