// Stand-in of the host IDE's API (not the IDE itself).
package org.jetbrains.yaml;

import com.intellij.psi.tree.IElementType;

public interface YAMLTokenTypes {
  IElementType SCALAR_KEY = new IElementType("SCALAR_KEY", YAMLLanguage.INSTANCE);
}
