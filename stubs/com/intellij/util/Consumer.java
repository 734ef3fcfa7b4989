// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.util;

@FunctionalInterface
public interface Consumer<T> {
  void consume(T t);
}
