/*
 * Manages one Docker server connection for the remote-server framework. The base class is given
 * the specifics module, jar and agent class name, and this class connects that agent, runs
 * deployments and disconnects. Connecting runs on the agent task executor and reports through a
 * callback wrapper. Deploy and disconnect run on the general task executor and share a list of
 * deployment runtimes, so a redeploy or a disconnect can mark earlier runtimes outdated.
 * Application runtimes for remote applications and the display names of deployments are also built
 * here.
 */
package com.intellij.docker;

import com.intellij.docker.agent.DockerAgent;
import com.intellij.docker.agent.DockerAgentApplication;
import com.intellij.docker.agent.DockerAgentConfig;
import com.intellij.docker.deploymentSource.DockerDeploymentSource;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Computable;
import com.intellij.remoteServer.agent.util.CloudAgentLogger;
import com.intellij.remoteServer.agent.util.CloudRemoteApplication;
import com.intellij.remoteServer.configuration.deployment.DeploymentSource;
import com.intellij.remoteServer.runtime.ServerConnector;
import com.intellij.remoteServer.runtime.ServerTaskExecutor;
import com.intellij.remoteServer.runtime.deployment.DeploymentLogManager;
import com.intellij.remoteServer.runtime.deployment.DeploymentTask;
import com.intellij.remoteServer.runtime.deployment.ServerRuntimeInstance;
import com.intellij.remoteServer.util.CallbackWrapper;
import com.intellij.remoteServer.util.CloudApplicationRuntime;
import com.intellij.remoteServer.util.CloudServerRuntimeInstance;
import com.intellij.util.ThrowableRunnable;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class DockerServerRuntimeInstance extends CloudServerRuntimeInstance<DockerDeploymentConfiguration, DockerAgent, DockerCloudConfiguration> {
  /**
   * Receives the agent's debug messages and exceptions, which connect forwards here at debug
   * level.
   */
  private static final Logger LOG = Logger.getInstance("#" + DockerServerRuntimeInstance.class.getName());

  /**
   * Module name and jar path are handed to the base constructor together with the agent interface
   * and implementation name.
   */
  private static final String SPECIFICS_MODULE_NAME = "Docker-agent-impl-rt";
  private static final String SPECIFICS_JAR_PATH = "specifics/dockerSpecifics.jar";

  /**
   * Runtimes created by deploy and not yet replaced; disconnect reads them too. Inside this class
   * the list is only changed or read within tasks submitted to the task executor.
   */
  private List<DockerDeploymentRuntime> myDeploymentRuntimes = new ArrayList<DockerDeploymentRuntime>();

  public DockerServerRuntimeInstance(@NotNull DockerCloudConfiguration configuration, @NotNull final ServerTaskExecutor executor,
                                     @NotNull List<File> pathToLibraryFiles) throws Exception {
    // An empty class list is passed, and the agent implementation is given by its fully qualified
    // name along with the DockerAgent interface it is used through.
    super(configuration, executor, pathToLibraryFiles, Collections.<Class>emptyList(),
          SPECIFICS_MODULE_NAME,
          SPECIFICS_JAR_PATH,
          DockerAgent.class,
          "com.intellij.docker.agent.DockerAgentImpl");
  }

  @Override
  public void connect(final ServerConnector.ConnectionCallback<DockerDeploymentConfiguration> callback) {
    // Fails at once through the error callback, before any agent task is queued, when the running
    // JDK is too old.
    if (DockerCloudType.getInstance().isOldJdk()) {
      callback.errorOccurred("IDEA should be running on JDK 7+ to connect to Docker");
      return;
    }
    // Adapts the agent task outcome to the connection callback: success hands this instance back
    // as the connected runtime, and an error forwards its message unchanged.
    CallbackWrapper callbackWrapper = new CallbackWrapper() {
      @Override
      public void onSuccess(Object result) {
        callback.connected(DockerServerRuntimeInstance.this);
      }

      @Override
      public void onError(String message) {
        callback.errorOccurred(message);
      }
    };
    // The connect call runs as a task on the agent task executor; it returns null, and onSuccess
    // ignores that value.
    getAgentTaskExecutor().execute(new Computable<Object>() {
      @Override
      public Object compute() {
        final DockerAgent agent = getAgent();
        // The cloud configuration is cast to the agent's config type, and the agent also receives
        // the agent task executor.
        agent.connect((DockerAgentConfig)getConfiguration(), new CloudAgentLogger() {
          @Override
          public void debugEx(Exception e) {
            LOG.debug(e);
          }

          @Override
          public void debug(String msg) {
            LOG.debug(msg);
          }
        }, getAgentTaskExecutor());
        return null;
      }
    }, callbackWrapper);
  }

  @Override
  public void deploy(@NotNull final DeploymentTask<DockerDeploymentConfiguration> task,
                     @NotNull final DeploymentLogManager logManager,
                     @NotNull final ServerRuntimeInstance.DeploymentOperationCallback callback) {
    // Submitted to the task executor together with the callback, so run may throw checked
    // exceptions.
    ThrowableRunnable<Exception> deploymentTask = new ThrowableRunnable<Exception>() {

      @Override
      public void run() throws Exception {
        // remove outdated deployment execution contexts
        for (DockerDeploymentRuntime deploymentRuntime : new ArrayList<DockerDeploymentRuntime>(myDeploymentRuntimes)) {
          // Identity comparison: only a runtime built for this same configuration object is
          // outdated and replaced, so an equal but distinct configuration keeps its own runtime.
          if (deploymentRuntime.getConfiguration() == task.getConfiguration()) {
            deploymentRuntime.setOutdated();
            myDeploymentRuntimes.remove(deploymentRuntime);
          }
        }
        // Registered before deploy starts so a later deploy or a disconnect can find it and mark
        // it outdated.
        DockerDeploymentRuntime deploymentRuntime = new DockerDeploymentRuntime(getAgent(), task, logManager, getTaskExecutor(), getAgentTaskExecutor(), getConfiguration());
        myDeploymentRuntimes.add(deploymentRuntime);
        deploymentRuntime.deploy(callback);
      }
    };
    getTaskExecutor().submit(deploymentTask, callback);
  }

  @Override
  public void disconnect() {
    // Queued on the same task executor that deploy tasks use, rather than run on the caller's
    // thread.
    getTaskExecutor().submit(new Runnable() {
      @Override
      public void run() {
        for (DockerDeploymentRuntime deploymentRuntime : myDeploymentRuntimes) {
          // Each runtime is marked outdated before the agent connection is closed.
          deploymentRuntime.setOutdated();
        }
        getAgent().disconnect();
      }
    });
  }

  @Override
  protected CloudApplicationRuntime createApplicationRuntime(CloudRemoteApplication application) {
    // The cast assumes the agent reports DockerAgentApplication instances; any other application
    // type throws ClassCastException here.
    DockerApplicationRuntime result = new DockerApplicationRuntime(getTaskExecutor(), getAgentTaskExecutor(), application.getName());
    result.setApplication((DockerAgentApplication)application);
    return result;
  }

  @NotNull
  @Override
  public String getDeploymentName(@NotNull final DeploymentSource source, DockerDeploymentConfiguration configuration) {
    // Example: a Docker source gives "Deployment: " followed by its own name for the
    // configuration; any other source, such as an artifact named web, gives "Deployment: Artifact:
    // web".
    StringBuilder result = new StringBuilder("Deployment: ");
    if (source instanceof DockerDeploymentSource) {
      result.append(((DockerDeploymentSource)source).getPresentableDeploymentName(configuration));
    } else {
      result.append("Artifact: ").append(source.getPresentableName());
    }
    return result.toString();
  }
}
