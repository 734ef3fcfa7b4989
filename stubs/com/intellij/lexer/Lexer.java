// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.lexer;

import com.intellij.psi.tree.IElementType;

/** Splits a text into tokens: start, then read the current token and advance until its type is null. */
public abstract class Lexer {
  public abstract void start(CharSequence buffer, int startOffset, int endOffset, int initialState);

  public final void start(CharSequence buffer) {
    start(buffer, 0, buffer.length(), 0);
  }

  public abstract int getState();

  public abstract IElementType getTokenType();

  public abstract int getTokenStart();

  public abstract int getTokenEnd();

  public abstract void advance();

  public abstract CharSequence getBufferSequence();

  public abstract int getBufferEnd();
}
