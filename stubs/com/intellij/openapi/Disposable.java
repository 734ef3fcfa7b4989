// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi;

public interface Disposable {
  void dispose();
}
