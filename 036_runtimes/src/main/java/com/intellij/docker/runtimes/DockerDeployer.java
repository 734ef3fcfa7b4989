/*
 * Runs one deployment of a Docker run configuration and reports it through the framework's
 * callback. deploy first hands the callback a placeholder runtime whose log is a TTY pipe. It then
 * lets DockerDeploymentRuntime do the work, with a logging handler that prints the agent's output
 * to that same pipe. A ServerRuntimeException from that work is echoed to the pipe and passed to
 * callback.errorOccurred instead of propagating.
 */
package com.intellij.docker.runtimes;

import com.intellij.docker.DockerDeploymentConfiguration;
import com.intellij.docker.agent.terminal.pipe.DockerTerminalPipe;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.remoteServer.impl.runtime.log.DeploymentLogManagerImpl;
import com.intellij.remoteServer.runtime.deployment.DeploymentLogManager;
import com.intellij.remoteServer.runtime.deployment.DeploymentTask;
import com.intellij.remoteServer.runtime.deployment.ServerRuntimeInstance;
import com.intellij.remoteServer.util.CloudLoggingHandlerImpl;
import com.intellij.remoteServer.util.ServerRuntimeException;

import org.jetbrains.annotations.NotNull;

/**
 * Deploys a Dockerfile or image run configuration through the agent, as a deployment runtime under
 * its group. The deploy log goes to a pipe; the container's log and console go to the deployment's logs.
 */
public class DockerDeployer {
  private static final Logger LOG = Logger.getInstance(DockerDeployer.class);

  private final @NotNull DockerRuntimeContext myContext;
  private final @NotNull DeploymentTask<DockerDeploymentConfiguration> myTask;
  private final @NotNull DockerGroupRuntime myParentGroup;

  DockerDeployer(@NotNull DockerRuntimeContext context,
                 @NotNull DeploymentTask<DockerDeploymentConfiguration> task,
                 @NotNull DockerGroupRuntime parentGroup) {
    myContext = context;
    myTask = task;
    myParentGroup = parentGroup;
  }

  public void deploy(@NotNull ServerRuntimeInstance.DeploymentOperationCallback callback, @NotNull DeploymentLogManager logManager,
                     @NotNull String displayName, boolean enableBuildKit) {
    DockerTerminalPipe.WithTty deployPipe = new DockerTerminalPipe.WithTty("DockerDeployer.deployPipe", DeploymentsKt.wrapIdeaLogger(LOG));
    // started is called before the real deployment, so the pipe is already attached as the
    // deployment's log while the work runs; this placeholder's stopDeploy does nothing.
    callback.started(new DockerDeployingDeploymentRuntime(displayName, myContext) {
      @Override
      public @NotNull DockerTerminalPipe getDeployLogPipe() {
        return deployPipe;
      }

      @Override
      public void stopDeploy() {
      }
    });
    try {
      new DockerDeploymentRuntime(myContext, myTask, new PipeLoggingHandler(deployPipe, logManager), myParentGroup).deploy(callback);
    }
    catch (ServerRuntimeException e) {
      // The reason also goes to the pipe, so the open deploy log ends with it.
      deployPipe.print(e.getMessage() + "\n");
      callback.errorOccurred(e.getMessage());
    }
  }

  /**
   * The agent's deploy output, written to the deploy pipe; its named logs and terminals are the deployment's.
   */
  private static final class PipeLoggingHandler extends CloudLoggingHandlerImpl {
    private final DockerTerminalPipe myPipe;

    PipeLoggingHandler(DockerTerminalPipe pipe, DeploymentLogManager logManager) {
      // The manager must be a DeploymentLogManagerImpl; any other implementation fails here with a
      // ClassCastException.
      super((DeploymentLogManagerImpl)logManager);
      myPipe = pipe;
    }

    @Override
    public void println(String message) {
      // Each message becomes one line of the pipe, with the line break added here.
      myPipe.print(message + "\n");
    }

    @Override
    public boolean isTtySupported() {
      return false;
    }
  }
}
