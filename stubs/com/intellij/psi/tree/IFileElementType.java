// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.psi.tree;

import com.intellij.lang.Language;

/** The root node of a file of the language. */
public class IFileElementType extends IElementType {
  public IFileElementType(Language language) {
    super("FILE", language);
  }
}
