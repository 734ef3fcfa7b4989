// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.remoteServer.agent.util;

public interface CloudAgentLogger {
  void debugEx(Exception exception);

  void debug(String message);
}
