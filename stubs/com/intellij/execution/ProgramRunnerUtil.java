// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.execution;

import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.openapi.project.Project;
import com.intellij.remoteServer.impl.configuration.deployment.DeployToServerRunConfiguration;

/** Runs a configuration with an executor; the host runs deployment configurations (the only kind it has). */
public class ProgramRunnerUtil {
  public static void executeConfiguration(Project project, RunnerAndConfigurationSettings settings, Executor executor) {
    ((DeployToServerRunConfiguration<?, ?>)settings.getConfiguration()).execute(new ExecutionEnvironment(project, settings));
  }
}
