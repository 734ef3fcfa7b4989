// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.execution.impl;

import com.intellij.execution.Executor;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.host.Answers;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.Project;

import javax.swing.JComponent;
import java.awt.GraphicsEnvironment;

/**
 * The run configuration's edit dialog: its editor, shown from the configuration. With answers given to the host, the
 * editor's inputs take them in the order they stand on screen until the answer "ok" (or none is left) presses OK or
 * "cancel" cancels; OK applies the editor, and an error it gives is printed and cancels. With none given it shows on
 * screen.
 */
public class RunDialog {
  @SuppressWarnings("unchecked")
  public static boolean editConfiguration(Project project, RunnerAndConfigurationSettings settings, String title, Executor executor) {
    RunConfiguration configuration = settings.getConfiguration();
    SettingsEditor<RunConfiguration> editor = (SettingsEditor<RunConfiguration>)configuration.getConfigurationEditor();
    editor.resetFrom(configuration);
    JComponent panel = editor.getComponent();
    System.out.println("[" + title + "] " + settings.getName());
    boolean onScreen = !Answers.given() && !GraphicsEnvironment.isHeadless();
    if (!onScreen && "cancel".equals(ShowSettingsUtil.fill(panel, true))) return false;
    return ShowSettingsUtil.applyOnOk(null, title, panel, onScreen, () -> editor.applyTo(configuration));
  }
}
