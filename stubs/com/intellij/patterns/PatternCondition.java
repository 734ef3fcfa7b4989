// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.patterns;

import com.intellij.util.ProcessingContext;

/** A named test of a pattern's object. */
public abstract class PatternCondition<T> {
  private final String myDebugMethodName;

  public PatternCondition(String debugMethodName) {
    myDebugMethodName = debugMethodName;
  }

  public abstract boolean accepts(T t, ProcessingContext context);

  @Override
  public String toString() {
    return myDebugMethodName;
  }
}
