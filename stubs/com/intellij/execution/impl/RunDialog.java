// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.execution.impl;

import com.intellij.execution.Executor;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;

/** The run configuration's edit dialog: OK (answer "ok" or "yes") keeps it, anything else cancels. */
public class RunDialog {
  public static boolean editConfiguration(Project project, RunnerAndConfigurationSettings settings, String title, Executor executor) {
    return Messages.showYesNoDialog(project, settings.getName(), title, null) == Messages.YES;
  }
}
