// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi.ui;

public final class MessageType {
  public static final MessageType ERROR = new MessageType("ERROR");
  public static final MessageType INFO = new MessageType("INFO");

  private final String myName;

  private MessageType(String name) {
    myName = name;
  }

  @Override
  public String toString() {
    return myName;
  }
}
