// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.remote;

public class RemoteSdkException extends Exception {
  public RemoteSdkException(String message, Throwable cause) {
    super(message, cause);
  }
}
