// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi.util;

public interface Factory<T> {
  T create();
}
