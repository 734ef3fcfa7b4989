// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.remoteServer.agent.util.log;

public interface LogListener {
  void lineLogged(String line);

  void close();
}
