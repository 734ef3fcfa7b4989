// Stand-in of the host IDE's API (not the IDE itself).
package org.jetbrains.yaml;

import com.intellij.psi.tree.IElementType;

public interface YAMLElementTypes {
  /**
   * FILE is a plain element type here; in the IDE it is a file element type.
   */
  IElementType FILE = new IElementType("FILE", YAMLLanguage.INSTANCE);
  IElementType DOCUMENT = new IElementType("DOCUMENT", YAMLLanguage.INSTANCE);
  IElementType MAPPING = new IElementType("MAPPING", YAMLLanguage.INSTANCE);
  IElementType KEY_VALUE_PAIR = new IElementType("KEY_VALUE_PAIR", YAMLLanguage.INSTANCE);
  IElementType SEQUENCE = new IElementType("SEQUENCE", YAMLLanguage.INSTANCE);
  IElementType SEQUENCE_ITEM = new IElementType("SEQUENCE_ITEM", YAMLLanguage.INSTANCE);
  IElementType SCALAR_PLAIN_VALUE = new IElementType("SCALAR_PLAIN_VALUE", YAMLLanguage.INSTANCE);
  IElementType SCALAR_QUOTED_STRING = new IElementType("SCALAR_QUOTED_STRING", YAMLLanguage.INSTANCE);
  IElementType SCALAR_TEXT_VALUE = new IElementType("SCALAR_TEXT_VALUE", YAMLLanguage.INSTANCE);
}
