// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi.ui;

public class ValidationInfo {
  public final String message;
  /** A warning does not block OK. */
  public boolean warning;

  public ValidationInfo(String message) {
    this.message = message;
  }
}
