// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.execution.configuration;

import com.intellij.ui.components.JBLabel;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import java.awt.BorderLayout;
import java.util.LinkedHashMap;
import java.util.Map;

/** A labelled field of environment variables, written "NAME=value;NAME=value". */
public class EnvironmentVariablesComponent extends JPanel {
  private final JBLabel myLabel = new JBLabel();
  private final JTextField myField = new JTextField();
  private boolean myPassParentEnvs = true;

  public EnvironmentVariablesComponent() {
    super(new BorderLayout());
    add(myLabel, BorderLayout.WEST);
    add(myField, BorderLayout.CENTER);
  }

  public void setLabelLocation(String location) {
    remove(myLabel);
    add(myLabel, location);
  }

  public void setText(String text) {
    myLabel.setText(text.replace("&", "") + ":");
  }

  public void setAnchor(JComponent anchor) {
    myLabel.setAnchor(anchor);
  }

  /**
   * The pass-parent flag keeps whatever setEnvData last gave, since this stub has only a text
   * field; the IDE's component lets the user change it in its variables dialog.
   */
  public EnvironmentVariablesData getEnvData() {
    Map<String, String> envs = new LinkedHashMap<>();
    for (String entry : myField.getText().split(";")) {
      int equals = entry.indexOf('=');
      if (equals > 0) envs.put(entry.substring(0, equals).trim(), entry.substring(equals + 1));
    }
    return EnvironmentVariablesData.create(envs, myPassParentEnvs);
  }

  public void setEnvData(EnvironmentVariablesData data) {
    StringBuilder text = new StringBuilder();
    for (Map.Entry<String, String> env : data.getEnvs().entrySet()) {
      if (text.length() > 0) text.append(';');
      text.append(env.getKey()).append('=').append(env.getValue());
    }
    myField.setText(text.toString());
    myPassParentEnvs = data.isPassParentEnvs();
  }
}
