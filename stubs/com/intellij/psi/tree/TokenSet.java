// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.psi.tree;

import java.util.Arrays;
import java.util.Set;

public final class TokenSet {
  private final Set<IElementType> myTypes;

  private TokenSet(IElementType... types) {
    myTypes = Set.copyOf(Arrays.asList(types));
  }

  public static TokenSet create(IElementType... types) {
    return new TokenSet(types);
  }

  public boolean contains(IElementType type) {
    return type != null && myTypes.contains(type);
  }

  public IElementType[] getTypes() {
    // Array order is unspecified here, unlike the IDE, which lists types by index.
    return myTypes.toArray(new IElementType[0]);
  }
}
