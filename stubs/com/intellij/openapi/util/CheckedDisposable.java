// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi.util;

import com.intellij.openapi.Disposable;

/** A disposable that tells whether it has been disposed. */
public interface CheckedDisposable extends Disposable {
  boolean isDisposed();
}
