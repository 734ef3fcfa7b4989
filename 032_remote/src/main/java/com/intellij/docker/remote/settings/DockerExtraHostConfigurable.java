/*
 * Settings form that edits the hostname and IP of one DockerExtraHost. The constructor builds the
 * Swing panel at once, reset copies the model into the two text fields, and apply checks both
 * fields before writing them back. isModified always reports true, so the form is never seen as
 * unchanged. Label text comes from a resource bundle, and loadLabelText turns its '&' markers into
 * mnemonics.
 */
package com.intellij.docker.remote.settings;

import com.intellij.DynamicBundle;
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

  private final DockerExtraHost myExtraHost;

  public DockerExtraHostConfigurable(DockerExtraHost extraHost) {
    myExtraHost = extraHost;
    setupUI();
  }

  @Nls
  @Override
  public String getDisplayName() {
    return IdeBundle.message("configurable.DockerExtraHostConfigurable.display.name");
  }

  @Nullable
  @Override
  public JComponent createComponent() {
    return $$$getRootComponent$$$();
  }

  @Override
  public boolean isModified() {
    // No comparison with the stored host is made; the form always counts as modified.
    return true;
  }

  @Override
  public void apply() throws ConfigurationException {
    // Both checks run before either setter, so a failed apply leaves the extra host untouched.
    // isEmpty rejects null and "", but a value made only of spaces passes.
    String hostname = myHostnameTextField.getText();
    String ip = myIPTextField.getText();
    if (StringUtil.isEmpty(hostname))
      throw new ConfigurationException("Hostname required");
    if (StringUtil.isEmpty(ip))
      throw new ConfigurationException("IP required");
    myExtraHost.setHostname(hostname);
    myExtraHost.setIP(ip);
  }

  @Override
  public void reset() {
    myHostnameTextField.setText(myExtraHost.getHostname());
    myIPTextField.setText(myExtraHost.getIP());
  }

  @Override
  public void disposeUIResources() {

  }

  private void setupUI() {
    myMainPanel = new JPanel();
    // Three rows by two columns: rows 0 and 1 hold a label and its field, and row 2 holds a spacer
    // that grows vertically so the fields stay at the top.
    myMainPanel.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1, /* isSameSizeHorizontally */ false, /* isSameSizeVertically */ false));
    final JLabel label1 = new JBLabel();
    loadLabelText(label1, DynamicBundle.getBundle("messages/DockerBundle", DockerExtraHostConfigurable.class).getString("DockerExtraHostConfigurable.hostname.text"));
    myMainPanel.add(label1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final Spacer spacer1 = new Spacer();
    myMainPanel.add(spacer1, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
    myHostnameTextField = new JTextField();
    // Preferred width 150 with height -1, and the field may grow horizontally with the dialog.
    myMainPanel.add(myHostnameTextField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
    final JLabel label2 = new JBLabel();
    loadLabelText(label2, DynamicBundle.getBundle("messages/DockerBundle", DockerExtraHostConfigurable.class).getString("DockerExtraHostConfigurable.ip.text"));
    myMainPanel.add(label2, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myIPTextField = new JTextField();
    myMainPanel.add(myIPTextField, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
    // Linking each label to its field lets the label's mnemonic move focus to that field.
    label1.setLabelFor(myHostnameTextField);
    label2.setLabelFor(myIPTextField);

  }

  /**
   * Returns the same panel on every call; createComponent builds nothing new.
   */
  public JComponent $$$getRootComponent$$$() {
    return myMainPanel;
  }

  /**
   * Strips '&' markers from label text: the first '&' before another character marks the mnemonic,
   * and "&&" gives a literal '&'. Example: "&Host" shows "Host" with mnemonic 'H' at index 0,
   * while "A&&B" shows "A&B" with no mnemonic.
   */
  private void loadLabelText(JLabel label, String text) {
    StringBuilder result = new StringBuilder();
    boolean haveMnemonic = false;
    char mnemonic = '\0';
    int mnemonicIndex = -1;

    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == '&') {
        i++;
        // A lone trailing '&' is dropped without adding anything.
        if (i == text.length()) break;
        // Only the first marker counts; later '&x' pairs just drop the '&'.
        if (!haveMnemonic && text.charAt(i) != '&') {
          haveMnemonic = true;
          mnemonic = text.charAt(i);
          // The index is taken in the output text, which is shorter than the input once markers
          // are removed.
          mnemonicIndex = result.length();
        }
      }
      result.append(text.charAt(i));
    }
    label.setText(result.toString());
    if (haveMnemonic) {
      label.setDisplayedMnemonic(mnemonic);
      label.setDisplayedMnemonicIndex(mnemonicIndex);
    }
  }
}
