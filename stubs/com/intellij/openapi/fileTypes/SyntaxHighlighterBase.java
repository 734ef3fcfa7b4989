// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi.fileTypes;

import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;

import java.util.Map;

public abstract class SyntaxHighlighterBase implements SyntaxHighlighter {
  protected static void fillMap(Map<IElementType, TextAttributesKey> map, TokenSet keys, TextAttributesKey value) {
    for (IElementType type : keys.getTypes()) map.put(type, value);
  }

  /** The keys given, the nulls left out: the first lies beneath the second. */
  protected static TextAttributesKey[] pack(TextAttributesKey base, TextAttributesKey key) {
    if (base == null) return key == null ? new TextAttributesKey[0] : new TextAttributesKey[]{key};
    return key == null ? new TextAttributesKey[]{base} : new TextAttributesKey[]{base, key};
  }
}
