// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.debugger.impl;

/** Where the debugger attaches: a socket port, on this machine or elsewhere. */
public class GenericDebuggerRunnerSettings {
  private String myDebugPort = "";
  private boolean myLocal = true;

  public String getDebugPort() {
    return myDebugPort;
  }

  public void setDebugPort(String port) {
    myDebugPort = port;
  }

  public boolean isLocal() {
    return myLocal;
  }

  public void setLocal(boolean local) {
    myLocal = local;
  }
}
