// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.lang;

import com.intellij.psi.tree.IElementType;

/**
 * The parser's view of a file: its tokens, white space and comments left out, and markers that become the tree's
 * nodes when done, go when dropped, and take the parser back when rolled back.
 */
public interface PsiBuilder {
  IElementType getTokenType();

  String getTokenText();

  void advanceLexer();

  boolean eof();

  int getCurrentOffset();

  Marker mark();

  void error(String message);

  ASTNode getTreeBuilt();

  interface Marker {
    void done(IElementType type);

    void drop();

    void rollbackTo();

    void error(String message);
  }
}
