// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.psi.tree;

import com.intellij.lang.Language;

/** A kind of token or tree node; one instance each, compared by identity. */
public class IElementType {
  private final String myDebugName;
  private final Language myLanguage;

  public IElementType(String debugName, Language language) {
    myDebugName = debugName;
    myLanguage = language;
  }

  public Language getLanguage() {
    return myLanguage;
  }

  @Override
  public String toString() {
    return myDebugName;
  }
}
