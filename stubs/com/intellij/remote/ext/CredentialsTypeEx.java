// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.remote.ext;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.remote.RemoteCredentials;

/** A credentials type that plug-ins register. */
public abstract class CredentialsTypeEx<T> extends CredentialsType<T> {
  public static final ExtensionPointName<CredentialsTypeEx> EP_NAME = ExtensionPointName.create("com.intellij.remote.credentialsType");

  protected CredentialsTypeEx(String name, String prefix) {
    super(name, prefix);
  }

  public abstract RemoteCredentials createRemoteCredentials(T credentials);
}
