// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.ide.browsers;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import java.awt.FlowLayout;

/** Whether a browser opens after launch, and at which address (the host has no browser to choose). */
public class StartBrowserPanel {
  private final JPanel myPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
  private final JCheckBox mySelected = new JCheckBox("After launch open browser");
  private final JTextField myUrl = new JTextField(30);
  private StartBrowserSettings mySettings = new StartBrowserSettings();

  public StartBrowserPanel() {
    myPanel.add(mySelected);
    myPanel.add(new JLabel("URL:"));
    myPanel.add(myUrl);
  }

  public JComponent getComponent() {
    return myPanel;
  }

  public void setFromSettings(StartBrowserSettings settings) {
    mySettings = settings;
    mySelected.setSelected(settings.isSelected());
    myUrl.setText(settings.getUrl());
  }

  public StartBrowserSettings createSettings() {
    StartBrowserSettings settings = new StartBrowserSettings();
    settings.setSelected(mySelected.isSelected());
    settings.setBrowser(mySettings.getBrowser());
    settings.setUrl(myUrl.getText().isEmpty() ? null : myUrl.getText());
    settings.setStartJavaScriptDebugger(mySettings.isStartJavaScriptDebugger());
    return settings;
  }
}
