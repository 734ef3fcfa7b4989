// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.patterns;

import com.intellij.util.ProcessingContext;

public interface ElementPattern<T> {
  boolean accepts(Object o, ProcessingContext context);
}
