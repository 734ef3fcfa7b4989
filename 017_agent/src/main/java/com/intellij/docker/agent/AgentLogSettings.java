package com.intellij.docker.agent;

/**
 * Log level of the agent's log4j category, e.g. "DEBUG".
 */
public class AgentLogSettings {
  private final String myLevel;

  public AgentLogSettings(String level) {
    myLevel = level;
  }

  public String getLevel() {
    return myLevel;
  }
}
