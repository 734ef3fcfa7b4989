// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.remote.ext;

public abstract class RemoteCredentialsHandlerBase<T> implements RemoteCredentialsHandler {
  private final T myCredentials;

  protected RemoteCredentialsHandlerBase(T credentials) {
    myCredentials = credentials;
  }

  public T getCredentials() {
    return myCredentials;
  }
}
