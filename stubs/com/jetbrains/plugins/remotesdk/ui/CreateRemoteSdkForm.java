// Stand-in of the host IDE's API (not the IDE itself).
package com.jetbrains.plugins.remotesdk.ui;

public class CreateRemoteSdkForm {
  /** The language's message bundle. */
  public interface BundleAccessor {
    String message(String key);
  }
}
