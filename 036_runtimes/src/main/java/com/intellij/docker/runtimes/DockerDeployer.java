package com.intellij.docker.runtimes;

import com.intellij.docker.DockerDeploymentConfiguration;
import com.intellij.docker.agent.terminal.pipe.DockerTerminalPipe;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.remoteServer.agent.util.CloudAgentLoggingHandler;
import com.intellij.remoteServer.agent.util.log.LogListener;
import com.intellij.remoteServer.agent.util.log.TerminalListener;
import com.intellij.remoteServer.impl.runtime.log.CloudTerminalProvider;
import com.intellij.remoteServer.impl.runtime.log.TerminalHandlerBase;
import com.intellij.remoteServer.runtime.deployment.DeploymentTask;
import com.intellij.remoteServer.runtime.deployment.ServerRuntimeInstance;
import com.intellij.remoteServer.util.ServerRuntimeException;

import java.io.InputStream;
import java.io.OutputStream;

import org.jetbrains.annotations.NotNull;

/**
 * Deploys a Dockerfile or image run configuration through the agent, as a deployment runtime under
 * its group. The deploy log goes to a pipe.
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

  public void deploy(@NotNull ServerRuntimeInstance.DeploymentOperationCallback callback, @NotNull String displayName, boolean enableBuildKit) {
    DockerTerminalPipe.WithTty deployPipe = new DockerTerminalPipe.WithTty("DockerDeployer.deployPipe", DeploymentsKt.wrapIdeaLogger(LOG));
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
      new DockerDeploymentRuntime(myContext, myTask, new PipeLoggingHandler(deployPipe), myParentGroup).deploy(callback);
    }
    catch (ServerRuntimeException e) {
      deployPipe.print(e.getMessage() + "\n");
      callback.errorOccurred(e.getMessage());
    }
  }

  /**
   * The agent's deploy output, written to the deploy pipe.
   */
  private final class PipeLoggingHandler implements CloudAgentLoggingHandler {
    private final DockerTerminalPipe myPipe;

    PipeLoggingHandler(DockerTerminalPipe pipe) {
      myPipe = pipe;
    }

    @Override
    public String getProjectHash() {
      return myTask.getProject().getLocationHash();
    }

    @Override
    public void println(String message) {
      myPipe.print(message + "\n");
    }

    @Override
    public LogListener getOrCreateLogListener(String pipeName) {
      return new LogListener() {
        @Override
        public void lineLogged(String line) {
          println(line);
        }

        @Override
        public void close() {
        }
      };
    }

    @Override
    public boolean isTtySupported() {
      return false;
    }

    /**
     * The console attached to the deployed container, beside the deploy log.
     */
    @Override
    public TerminalListener createTerminal(String pipeName, OutputStream stdin, InputStream stdout, InputStream stderr) {
      TerminalHandlerBase terminal = CloudTerminalProvider.getInstance().createTerminal(pipeName, myTask.getProject(), stdout, stdin, false);
      return new TerminalListener() {
        @Override
        public void setTtyResizeHandler(TtyResizeHandler ttyResizeHandler) {
        }

        @Override
        public void close() {
          terminal.close();
        }
      };
    }
  }
}
