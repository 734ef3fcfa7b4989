// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.remote.ext;

/** What to do with credentials of one type. */
public interface CredentialsCase<T> {
  CredentialsType<T> getType();

  void process(T credentials);
}
