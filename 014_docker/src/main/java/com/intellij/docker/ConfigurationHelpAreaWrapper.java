package com.intellij.docker;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * A read-only hint under a setting, such as the JVM options that let the debugger attach.
 */
public class ConfigurationHelpAreaWrapper {
  private final JPanel myPanel = new JPanel(new BorderLayout());
  private final JTextArea myText = new JTextArea();

  public ConfigurationHelpAreaWrapper() {
    myText.setEditable(false);
    myText.setLineWrap(true);
    myText.setOpaque(false);
    myPanel.add(myText, BorderLayout.CENTER);
  }

  public JPanel getPanel() {
    return myPanel;
  }

  public void updateText(String text) {
    myText.setText(text);
  }
}
