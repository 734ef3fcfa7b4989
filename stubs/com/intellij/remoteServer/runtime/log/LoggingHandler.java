// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.remoteServer.runtime.log;

/** A deployment's log, as the server runtime writes to it. */
public interface LoggingHandler {
  void print(String text);
}
