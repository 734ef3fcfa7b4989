// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi.extensions;

import com.intellij.openapi.Disposable;

public interface ExtensionPoint<T> {
  /** Adds the extension until the parent is disposed. */
  void registerExtension(T extension, Disposable parentDisposable);
}
