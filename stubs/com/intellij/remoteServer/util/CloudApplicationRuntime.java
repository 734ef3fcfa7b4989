// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.remoteServer.util;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageType;
import com.intellij.remoteServer.ServerType;
import com.intellij.remoteServer.agent.util.CloudAgentLoggingHandler;
import com.intellij.remoteServer.impl.runtime.log.DeploymentLogManagerImpl;
import com.intellij.remoteServer.runtime.Deployment;
import com.intellij.remoteServer.runtime.ServerTaskExecutor;
import com.intellij.remoteServer.runtime.deployment.DeploymentRuntime;
import com.intellij.remoteServer.runtime.deployment.DeploymentStatus;

public abstract class CloudApplicationRuntime extends DeploymentRuntime {
  private final String myApplicationName;
  private Deployment myDeploymentModel;

  protected CloudApplicationRuntime(String applicationName) {
    myApplicationName = applicationName;
  }

  protected abstract ServerType<?> getCloudType();

  protected abstract ServerTaskExecutor getTaskExecutor();

  protected abstract AgentTaskExecutor getAgentTaskExecutor();

  protected CloudNotifier getCloudNotifier() {
    return new CloudNotifier(getCloudType().getPresentableName());
  }

  public String getApplicationName() {
    return myApplicationName;
  }

  public DeploymentStatus getStatus() {
    return DeploymentStatus.DEPLOYED;
  }

  public String getStatusText() {
    return null;
  }

  public Deployment getDeploymentModel() {
    return myDeploymentModel;
  }

  public void setDeploymentModel(Deployment deploymentModel) {
    myDeploymentModel = deploymentModel;
  }

  /** Runs one agent call that logs into the deployment's logs, on the runtime's task executor. */
  public abstract static class LoggingTask {
    private final CloudApplicationRuntime myRuntime;

    protected LoggingTask(CloudApplicationRuntime runtime) {
      myRuntime = runtime;
    }

    protected abstract void run(CloudAgentLoggingHandler loggingHandler);

    public void perform(Project project, Runnable onFinished) {
      DeploymentLogManagerImpl logManager = (DeploymentLogManagerImpl)myRuntime.getDeploymentModel().getOrCreateLogManager(project);
      CloudAgentLoggingHandler loggingHandler = new CloudLoggingHandlerImpl(logManager);
      myRuntime.getTaskExecutor().submit(() -> {
        try {
          myRuntime.getAgentTaskExecutor().execute(() -> {
            run(loggingHandler);
            return null;
          });
        }
        catch (ServerRuntimeException e) {
          myRuntime.getCloudNotifier().showMessage(e.getMessage(), MessageType.ERROR);
        }
        finally {
          onFinished.run();
        }
      });
    }
  }
}
