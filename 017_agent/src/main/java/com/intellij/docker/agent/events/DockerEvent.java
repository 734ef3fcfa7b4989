package com.intellij.docker.agent.events;

/**
 * One event of the engine's event stream.
 */
public interface DockerEvent {
  interface Listener {
    void onDockerEvent(DockerEvent event);
  }
}
