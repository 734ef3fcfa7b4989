/*
 * An agent application that also offers a deploy step with no result.
 */
package com.intellij.docker.agent;

public interface DockerAgentDeployment extends DockerAgentApplication {
  void deploy();
}
