// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.execution.runners;

import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolderBase;

public class ExecutionEnvironment extends UserDataHolderBase {
  private final Project myProject;
  private final RunnerAndConfigurationSettings mySettings;

  /**
   * Unlike the IDE's, this constructor takes no executor or runner.
   */
  public ExecutionEnvironment(Project project, RunnerAndConfigurationSettings settings) {
    myProject = project;
    mySettings = settings;
  }

  public RunnerAndConfigurationSettings getRunnerAndConfigurationSettings() {
    return mySettings;
  }

  public Project getProject() {
    return myProject;
  }
}
