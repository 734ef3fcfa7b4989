// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.remoteServer.agent.util.log;

public interface TerminalListener {
  void setTtyResizeHandler(TtyResizeHandler ttyResizeHandler);

  void close();

  interface TtyResizeHandler {
    void onTtyResize(int width, int height);
  }
}
