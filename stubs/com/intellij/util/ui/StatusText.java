// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.util.ui;

/** The text a component shows while it is empty. */
public class StatusText {
  private String myText = "";

  public StatusText setText(String text) {
    myText = text;
    return this;
  }

  public String getText() {
    return myText;
  }
}
