// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi.ui;

public class ValidationInfo {
  public final String message;
  /** A warning does not block OK. */
  public boolean warning;

  public final javax.swing.JComponent component;

  public ValidationInfo(String message) {
    this(message, null);
  }

  /** The message, shown at the component that is wrong. */
  public ValidationInfo(String message, javax.swing.JComponent component) {
    this.message = message;
    this.component = component;
  }
}
