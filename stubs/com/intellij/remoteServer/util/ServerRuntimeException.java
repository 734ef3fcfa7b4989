// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.remoteServer.util;

public class ServerRuntimeException extends Exception {
  public ServerRuntimeException(String message) {
    super(message);
  }

  public ServerRuntimeException(Throwable cause) {
    super(cause.getMessage(), cause);
  }
}
