/*
 * Builds the environment-variable table on TableWithCardEditor. Two columns read each
 * DockerEnvVarImpl's name and value, and new rows start as an empty variable. Edit works on a
 * copy, and each row is edited in a two-field form whose apply writes back only when a name is
 * given.
 */
package com.intellij.docker.settings;

import com.intellij.docker.agent.settings.DockerEnvVarImpl;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remoteServer.util.Column;

import java.awt.GridLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Table of environment variables; a variable is edited as a name and a value.
 */
public class DockerEnvVarsEditor extends TableWithCardEditor<DockerEnvVarImpl, DockerEnvVarsEditor.ColumnBase> {
  public DockerEnvVarsEditor() {
    super(new ColumnBase[]{new ColumnBase("Name") {
      @Override
      public Object getColumnValue(DockerEnvVarImpl envVar) {
        return envVar.getName();
      }
    }, new ColumnBase("Value") {
      @Override
      public Object getColumnValue(DockerEnvVarImpl envVar) {
        return envVar.getValue();
      }
    }});
  }

  @Override
  protected DockerEnvVarImpl createItem() {
    return new DockerEnvVarImpl();
  }

  /**
   * Edit passes this copy to the form, so Cancel or a rejected apply leaves the row in the table
   * as it was.
   */
  @Override
  protected DockerEnvVarImpl cloneItem(DockerEnvVarImpl from) {
    return new DockerEnvVarImpl(from);
  }

  @Override
  protected Configurable createItemConfigurable(DockerEnvVarImpl envVar) {
    JTextField nameField = new JTextField();
    JTextField valueField = new JTextField();
    JPanel panel = new JPanel(new GridLayout(2, 2));
    panel.add(new JLabel("Name:"));
    panel.add(nameField);
    panel.add(new JLabel("Value:"));
    panel.add(valueField);
    return new Configurable() {
      @Override
      public String getDisplayName() {
        return "Environment variable";
      }

      @Override
      public JComponent createComponent() {
        return panel;
      }

      @Override
      public boolean isModified() {
        return true;
      }

      @Override
      public void apply() throws ConfigurationException {
        // StringUtil.isEmpty is true only for null or "", so a name of only spaces is accepted;
        // the check runs before either setter, so a rejected form changes nothing on the variable.
        if (StringUtil.isEmpty(nameField.getText())) {
          throw new ConfigurationException("Name required");
        }
        envVar.setName(nameField.getText());
        envVar.setValue(valueField.getText());
      }

      @Override
      public void reset() {
        // Fills the fields from the variable; TableWithCardEditor calls this once, right before it
        // shows the form.
        nameField.setText(envVar.getName());
        valueField.setText(envVar.getValue());
      }
    };
  }

  public abstract static class ColumnBase extends Column<DockerEnvVarImpl> {
    public ColumnBase(String name) {
      super(name);
    }
  }
}
