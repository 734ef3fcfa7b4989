/*
 * Provides a settings form for editing one Docker extra-host entry made of a hostname and an IP
 * address. The constructor keeps the entry and builds the Swing panel. reset copies the entry's
 * values into the two text fields. apply checks that both fields are non-empty and then writes
 * them back into the same entry object.
 */
package com.intellij.docker.remote.settings;

import com.intellij.ide.IdeBundle;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.components.JBLabel;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Dimension;
import java.awt.Insets;
import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.Nullable;

public class DockerExtraHostConfigurable implements Configurable {
  private JPanel myMainPanel;
  private JTextField myHostnameTextField;
  private JTextField myIPTextField;

  /**
   * The entry is edited in place: reset reads from it and apply writes into it.
   */
  private final DockerExtraHost myExtraHost;

  public DockerExtraHostConfigurable(DockerExtraHost extraHost) {
    myExtraHost = extraHost;
    // The panel and fields are created here, so createComponent, reset and apply all find non-null
    // components.
    $$$setupUI$$$();
  }

  @Nls
  @Override
  public String getDisplayName() {
    return IdeBundle.message("configurable.DockerExtraHostConfigurable.display.name");
  }

  @Nullable
  @Override
  public JComponent createComponent() {
    return myMainPanel;
  }

  @Override
  public boolean isModified() {
    // Reports a change whatever the fields contain.
    return true;
  }

  @Override
  public void apply() throws ConfigurationException {
    String hostname = myHostnameTextField.getText();
    String ip = myIPTextField.getText();
    // Hostname is checked before IP, so when both are empty only "Hostname required" is raised.
    // Nothing is written until both checks pass, so a failed apply leaves the entry unchanged.
    if (StringUtil.isEmpty(hostname)) {
      throw new ConfigurationException("Hostname required");
    }
    else if (StringUtil.isEmpty(ip)) {
      throw new ConfigurationException("IP required");
    }
    myExtraHost.setHostname(hostname);
    myExtraHost.setIP(ip);
  }

  @Override
  public void reset() {
    myHostnameTextField.setText(myExtraHost.getHostname());
    myIPTextField.setText(myExtraHost.getIP());
  }

  @Override
  public void disposeUIResources() {}

  // Builds the form: hostname and IP labels with their text fields
  private void $$$setupUI$$$() {
    JPanel panel = new JPanel();
    myMainPanel = panel;
    // The grid has three rows and two columns: hostname in row 0, IP in row 1, and a spacer in row
    // 2 below them.
    panel.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    JLabel hostnameLabel = new JBLabel();
    $$$loadLabelText$$$(hostnameLabel,
                        ResourceBundle.getBundle("messages/DockerBundle").getString("DockerExtraHostConfigurable.hostname.text"));
    panel.add(hostnameLabel, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null));
    panel.add(new Spacer(), new GridConstraints(2, 0, 1, 1, 0, 2, 1, 6, null, null, null));
    JTextField hostnameField = new JTextField();
    myHostnameTextField = hostnameField;
    // Each field is given a preferred width of 150.
    panel.add(hostnameField, new GridConstraints(0, 1, 1, 1, 8, 1, 6, 0, null, new Dimension(150, -1), null));
    JLabel ipLabel = new JBLabel();
    $$$loadLabelText$$$(ipLabel,
                        ResourceBundle.getBundle("messages/DockerBundle").getString("DockerExtraHostConfigurable.ip.text"));
    panel.add(ipLabel, new GridConstraints(1, 0, 1, 1, 8, 0, 0, 0, null, null, null));
    JTextField ipField = new JTextField();
    myIPTextField = ipField;
    panel.add(ipField, new GridConstraints(1, 1, 1, 1, 8, 1, 6, 0, null, new Dimension(150, -1), null));
    // Linking each label to its field lets the label's mnemonic move focus to that field.
    hostnameLabel.setLabelFor(hostnameField);
    ipLabel.setLabelFor(ipField);
  }

  public JComponent $$$getRootComponent$$$() {
    return myMainPanel;
  }

  // Sets the label text, treating the first single '&' as the mnemonic marker and "&&" as a literal '&'
  private void $$$loadLabelText$$$(JLabel label, String text) {
    StringBuffer buffer = new StringBuffer();
    boolean haveMnemonic = false;
    char mnemonic = '\0';
    int mnemonicIndex = -1;
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == '&') {
        // Skips the '&' itself; a '&' at the very end of the text is dropped.
        i++;
        if (i == text.length()) {
          break;
        }
        // Only the first single '&' sets the mnemonic; the second '&' of "&&" is appended as a
        // literal.
        if (!haveMnemonic && text.charAt(i) != '&') {
          haveMnemonic = true;
          mnemonic = text.charAt(i);
          // The index counts positions in the output text, not the input. For example, "Host&name"
          // gives the text "Hostname" with mnemonic 'n' at index 4.
          mnemonicIndex = buffer.length();
        }
      }
      buffer.append(text.charAt(i));
    }
    label.setText(buffer.toString());
    if (haveMnemonic) {
      label.setDisplayedMnemonic(mnemonic);
      label.setDisplayedMnemonicIndex(mnemonicIndex);
    }
  }
}
