/*
 * Builds a two-row form for docker run options and a JSON file path, and on apply copies both into
 * the DockerParseCliConfigImpl it was given. createComponent has to run before apply, since the
 * text fields exist only after it. apply rejects an empty path with a ConfigurationException, and
 * otherwise splits the options text into separate arguments before storing them.
 */
package com.intellij.docker.cli;

import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComponentWithBrowseButton;
import com.intellij.openapi.ui.TextComponentAccessor;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.components.JBLabel;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.util.execution.ParametersListUtil;

import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jetbrains.annotations.Nls;

/**
 * Asks for the docker run options to import and the JSON file the parsed container settings are
 * written to.
 */
public class DockerParseCliConfigurable implements Configurable {
  /**
   * The caller's object that apply writes the results into.
   */
  private final DockerParseCliConfigImpl myConfig;
  private final Project myProject;
  /**
   * Both fields are null until createComponent runs; apply reads them.
   */
  private JTextField myCliOptionsField;
  private TextFieldWithBrowseButton myJsonPathField;

  public DockerParseCliConfigurable(DockerParseCliConfigImpl config, Project project) {
    myConfig = config;
    myProject = project;
  }

  @Nls
  @Override
  public String getDisplayName() {
    return "Import docker run Options";
  }

  @Override
  public JComponent createComponent() {
    myCliOptionsField = new JTextField();
    myJsonPathField = new TextFieldWithBrowseButton();
    // Browse opens a chooser for a single file, with no folders, and puts the chosen path into the
    // whole text of the field.
    myJsonPathField.addActionListener(new ComponentWithBrowseButton.BrowseFolderActionListener<>(
      "Choose container settings JSON file", "", myJsonPathField, myProject, new FileChooserDescriptor(true, false, false, false, false, false),
      TextComponentAccessor.TEXT_FIELD_WHOLE_TEXT));
    JPanel panel = new JPanel(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1));
    panel.add(new JBLabel("docker run options:"), constraints(0, 0));
    panel.add(myCliOptionsField, constraints(0, 1));
    panel.add(new JBLabel("JSON file:"), constraints(1, 0));
    panel.add(myJsonPathField, constraints(1, 1));
    return panel;
  }

  /**
   * The label column keeps its size and does not fill, while the field column grows and fills
   * horizontally, so the inputs take up the dialog's extra width.
   */
  private static GridConstraints constraints(int row, int column) {
    return new GridConstraints(row, column, 1, 1, GridConstraints.ANCHOR_WEST, column == 0 ? GridConstraints.FILL_NONE : GridConstraints.FILL_HORIZONTAL,
                               column == 0 ? GridConstraints.SIZEPOLICY_FIXED : GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED,
                               null, null, null);
  }

  @Override
  public boolean isModified() {
    // Always reports a change, so apply is never skipped as unchanged.
    return true;
  }

  @Override
  public void apply() throws ConfigurationException {
    String jsonPath = myJsonPathField.getText();
    // The path is checked before anything is set, so a rejected apply leaves myConfig as it was.
    if (StringUtil.isEmpty(jsonPath)) {
      throw new ConfigurationException("JSON file path required");
    }
    // The text is split the way a command line is, so quoted parts stay whole: -p 8080:80 --name
    // "my app" gives -p, 8080:80, --name and my app.
    myConfig.setCliOptions(ParametersListUtil.parseToArray(myCliOptionsField.getText()));
    myConfig.setJsonPath(jsonPath);
  }
}
