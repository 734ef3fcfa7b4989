// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.remoteServer.impl.runtime.log;

import com.intellij.openapi.Disposable;

import javax.swing.JComponent;

/** One log or terminal of a deployment, shown in a tab under its presentable name. */
public abstract class LoggingHandlerBase implements Disposable {
  private final String myPresentableName;
  private volatile boolean myClosed;

  protected LoggingHandlerBase(String presentableName) {
    myPresentableName = presentableName;
  }

  public String getPresentableName() {
    return myPresentableName;
  }

  public abstract JComponent getComponent();

  public JComponent getPreferredFocusableComponent() {
    return getComponent();
  }

  public boolean isClosed() {
    return myClosed;
  }

  public void close() {
    myClosed = true;
  }

  @Override
  public void dispose() {
    close();
  }
}
