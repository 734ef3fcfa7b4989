// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi.progress.util;

import com.intellij.openapi.wm.ex.ProgressIndicatorEx;

public class AbstractProgressIndicatorExBase implements ProgressIndicatorEx {
  @Override
  public void setText(String text) {
  }

  @Override
  public void setIndeterminate(boolean indeterminate) {
  }

  @Override
  public void setFraction(double fraction) {
  }

  public void cancel() {
  }

  @Override
  public void addStateDelegate(ProgressIndicatorEx delegate) {
  }
}
