// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.remoteServer.impl.runtime.ui;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

public final class ServersToolWindowContent {
  private static final ServersToolWindowContent ourInstance = new ServersToolWindowContent();
  private volatile String mySelectedLog;

  /** The project of the host's Services view: the one the host opened. */
  public com.intellij.openapi.project.Project getProject() {
    return com.intellij.host.ProjectImpl.getOpened();
  }

  public static ServersToolWindowContent getInstance() {
    return ourInstance;
  }

  /** Selects a log tab of a deployment node; the host's consoles all print, so only the name is kept. */
  public void select(Object node, String logName) {
    mySelectedLog = logName;
  }

  public String getSelectedLog() {
    return mySelectedLog;
  }

  public static MessagePanel createMessagePanel() {
    return new MessagePanel();
  }

  public static final class MessagePanel {
    private final JLabel myLabel = new JLabel("", SwingConstants.CENTER);

    public void setEmptyText(String text) {
      myLabel.setText(text);
    }

    public JComponent getComponent() {
      return myLabel;
    }
  }
}
