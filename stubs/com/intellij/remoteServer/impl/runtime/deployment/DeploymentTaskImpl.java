// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.remoteServer.impl.runtime.deployment;

import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.openapi.project.Project;
import com.intellij.remoteServer.configuration.deployment.DeploymentSource;
import com.intellij.remoteServer.runtime.deployment.DeploymentTask;
import com.intellij.remoteServer.runtime.deployment.debug.DebugConnector;

public class DeploymentTaskImpl<D> implements DeploymentTask<D> {
  private final DeploymentSource mySource;
  private final D myConfiguration;
  private final Project myProject;
  private final DebugConnector<?, ?> myDebugConnector;
  private final ExecutionEnvironment myExecutionEnvironment;

  public DeploymentTaskImpl(DeploymentSource source, D configuration, Project project, DebugConnector<?, ?> debugConnector,
                            ExecutionEnvironment executionEnvironment) {
    mySource = source;
    myConfiguration = configuration;
    myProject = project;
    myDebugConnector = debugConnector;
    myExecutionEnvironment = executionEnvironment;
  }

  @Override
  public DeploymentSource getSource() {
    return mySource;
  }

  @Override
  public D getConfiguration() {
    return myConfiguration;
  }

  @Override
  public Project getProject() {
    return myProject;
  }

  @Override
  public boolean isDebugMode() {
    return myDebugConnector != null;
  }

  @Override
  public ExecutionEnvironment getExecutionEnvironment() {
    return myExecutionEnvironment;
  }

  public DebugConnector<?, ?> getDebugConnector() {
    return myDebugConnector;
  }
}
