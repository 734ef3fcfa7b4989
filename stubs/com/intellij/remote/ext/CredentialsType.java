// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.remote.ext;

/** A kind of remote SDK credentials: its name, its id prefix, its holder and handler. */
public abstract class CredentialsType<T> {
  private final String myName;
  private final String myPrefix;

  protected CredentialsType(String name, String prefix) {
    myName = name;
    myPrefix = prefix;
  }

  public String getName() {
    return myName;
  }

  public String getPrefix() {
    return myPrefix;
  }

  public abstract RemoteCredentialsHandler getHandler(T credentials);

  public abstract T createCredentials();
}
