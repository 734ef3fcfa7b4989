// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.remoteServer.runtime;

public enum ConnectionStatus {
  DISCONNECTED(false, "Disconnected"), CONNECTED(true, "Connected"), CONNECTING(false, "Connecting...");

  private final boolean myConnected;
  private final String myPresentableText;

  ConnectionStatus(boolean connected, String presentableText) {
    myConnected = connected;
    myPresentableText = presentableText;
  }

  public boolean isConnected() {
    return myConnected;
  }

  public String getPresentableText() {
    return myPresentableText;
  }
}
