/*
 * Binds four Swing fields to a DockerRegistryConfiguration: the constructor lays them out and
 * loads the stored values through reset, apply checks and writes the fields back, and reset
 * reloads them. The panel is built once, so createComponent hands out the same panel on every
 * call.
 */
package com.intellij.docker.registry;

import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;

import java.awt.GridLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Edits one registry account: its name, address, username and password.
 */
public class DockerRegistryConfigurable implements Configurable {
  private final DockerRegistryConfiguration myRegistry;
  private final JTextField myNameField = new JTextField();
  private final JTextField myAddressField = new JTextField();
  private final JTextField myUsernameField = new JTextField();
  private final JPasswordField myPasswordField = new JPasswordField();
  /**
   * Four rows of two cells; each addRow adds a label then its field, so the call order fixes the
   * row order.
   */
  private final JPanel myMainPanel = new JPanel(new GridLayout(4, 2));

  public DockerRegistryConfigurable(DockerRegistryConfiguration registry, Project project, boolean isNew) {
    myRegistry = registry;
    addRow("Name:", myNameField);
    addRow("Address:", myAddressField);
    addRow("Username:", myUsernameField);
    addRow("Password:", myPasswordField);
    // Fills the fields from the registry so they show its stored values before any edit.
    reset();
  }

  private void addRow(String label, JComponent field) {
    myMainPanel.add(new JLabel(label));
    myMainPanel.add(field);
  }

  @Override
  public String getDisplayName() {
    // What is typed now, which may differ from the stored name until apply.
    return myNameField.getText();
  }

  @Override
  public JComponent createComponent() {
    return myMainPanel;
  }

  @Override
  public boolean isModified() {
    return true;
  }

  @Override
  public void apply() throws ConfigurationException {
    // Both checks run before any setter, so a rejected apply changes nothing; username and
    // password may be left empty.
    if (StringUtil.isEmpty(myNameField.getText())) throw new ConfigurationException("Name required");
    if (StringUtil.isEmpty(myAddressField.getText())) throw new ConfigurationException("Address required");
    myRegistry.setName(myNameField.getText());
    myRegistry.setAddress(myAddressField.getText());
    myRegistry.setUsername(myUsernameField.getText());
    myRegistry.setPassword(new String(myPasswordField.getPassword()));
  }

  @Override
  public void reset() {
    // Copies the stored values back into the fields, dropping unsaved edits.
    myNameField.setText(myRegistry.getName());
    myAddressField.setText(myRegistry.getAddress());
    myUsernameField.setText(myRegistry.getUsername());
    myPasswordField.setText(myRegistry.getPassword());
  }
}
