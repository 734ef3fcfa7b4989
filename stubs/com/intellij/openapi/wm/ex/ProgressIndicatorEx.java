// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi.wm.ex;

import com.intellij.openapi.progress.ProgressIndicator;

public interface ProgressIndicatorEx extends ProgressIndicator {
  /** The delegate hears what happens to this indicator (a cancel, ...). */
  void addStateDelegate(ProgressIndicatorEx delegate);
}
