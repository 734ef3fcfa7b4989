// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.remote.ext;

/** A language plug-in's part in remote interpreters, for the credentials types it takes. */
public abstract class CredentialsLanguageContribution<T> {
  public abstract T getLanguageContribution();
}
