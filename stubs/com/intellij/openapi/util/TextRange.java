// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi.util;

/** A range of text offsets, the end excluded. */
public class TextRange {
  private final int myStart;
  private final int myEnd;

  public TextRange(int start, int end) {
    myStart = start;
    myEnd = end;
  }

  public static TextRange allOf(String text) {
    return new TextRange(0, text.length());
  }

  public int getStartOffset() {
    return myStart;
  }

  public int getEndOffset() {
    return myEnd;
  }

  public int getLength() {
    return myEnd - myStart;
  }

  public boolean containsOffset(int offset) {
    return myStart <= offset && offset <= myEnd;
  }

  public String substring(String text) {
    return text.substring(myStart, myEnd);
  }

  public TextRange shiftRight(int delta) {
    return new TextRange(myStart + delta, myEnd + delta);
  }

  @Override
  public String toString() {
    return "(" + myStart + "," + myEnd + ")";
  }
}
