// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.remoteServer.impl.runtime.ui;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

public final class ServersToolWindowContent {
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
