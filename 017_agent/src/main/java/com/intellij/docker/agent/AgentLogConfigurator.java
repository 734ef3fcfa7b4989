package com.intellij.docker.agent;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public final class AgentLogConfigurator {
  private AgentLogConfigurator() {
  }

  /**
   * Sets the level of the agent's log4j category; without settings the levels stay as they are.
   */
  public static void configure(AgentLogSettings settings) {
    if (settings == null) {
      return;
    }
    DockerAgentApplicationBase.LOG.setLevel(Level.toLevel(settings.getLevel(), Level.INFO));
  }
}
