/*
 * Keeps the logger it is built with for subclasses, which read it through getLogger and implement
 * cancel and await.
 */
package com.intellij.docker.agent;

import com.intellij.remoteServer.agent.util.CloudAgentLogger;

public abstract class OngoingProcessBase implements OngoingProcess {
  private final CloudAgentLogger myLogger;

  protected OngoingProcessBase(CloudAgentLogger logger) {
    myLogger = logger;
  }

  protected CloudAgentLogger getLogger() {
    return myLogger;
  }
}
