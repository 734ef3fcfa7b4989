// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.lang;

public abstract class Language {
  private final String myID;

  protected Language(String id) {
    myID = id;
  }

  public String getID() {
    return myID;
  }
}
