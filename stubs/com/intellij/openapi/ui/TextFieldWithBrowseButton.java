// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi.ui;

import javax.swing.JTextField;

public class TextFieldWithBrowseButton extends ComponentWithBrowseButton<JTextField> {
  public TextFieldWithBrowseButton() {
    super(new JTextField(), null);
  }

  public void addBrowseFolderListener(String title, String description, com.intellij.openapi.project.Project project,
                                      com.intellij.openapi.fileChooser.FileChooserDescriptor descriptor) {
    addActionListener(new BrowseFolderActionListener<>(title, description, this, project, descriptor, TextComponentAccessor.TEXT_FIELD_WHOLE_TEXT));
  }

  public void addBrowseFolderListener(String title, String description, com.intellij.openapi.project.Project project,
                                      com.intellij.openapi.fileChooser.FileChooserDescriptor descriptor, TextComponentAccessor<? super JTextField> accessor) {
    addActionListener(new BrowseFolderActionListener<>(title, description, this, project, descriptor, accessor));
  }

  public JTextField getTextField() {
    return getChildComponent();
  }

  public String getText() {
    return getTextField().getText();
  }

  public void setText(String text) {
    getTextField().setText(text);
  }
}
