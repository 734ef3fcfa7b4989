// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.execution.runners;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolderBase;

public class ExecutionEnvironment extends UserDataHolderBase {
  private final Project myProject;

  public ExecutionEnvironment(Project project) {
    myProject = project;
  }

  public com.intellij.execution.RunnerAndConfigurationSettings getRunnerAndConfigurationSettings() {
    return null;
  }

  public Project getProject() {
    return myProject;
  }
}
