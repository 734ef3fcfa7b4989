/*
 * Connects the IDE's remote-server framework to a Docker agent and manages what it deploys. The
 * agent's module name, jar path and implementation class name are passed to the base class. Most
 * work is queued on the server task executor, and calls into the agent go through the agent task
 * executor, with results reported to callbacks. Deployment runtimes are kept in a list so that
 * redeploying a configuration marks the older runtime outdated. Application runtimes are cached by
 * name, and deployment display names are built from container, source and ids.
 */
package com.intellij.docker;

import com.intellij.docker.agent.DockerAgent;
import com.intellij.docker.agent.DockerAgentApplication;
import com.intellij.docker.agent.DockerAgentConfig;
import com.intellij.docker.agent.DockerAgentPathMapper;
import com.intellij.docker.agent.DockerAgentProgressCallback;
import com.intellij.docker.agent.DockerAgentRepositoryConfig;
import com.intellij.docker.agent.DockerIdUtil;
import com.intellij.docker.agent.DockerParseCliConfig;
import com.intellij.docker.agent.settings.DockerAgentContainerConfig;
import com.intellij.docker.cli.DockerParseCliCallback;
import com.intellij.docker.deploymentSource.DockerDeploymentSource;
import com.intellij.docker.registry.DockerAgentRepositoryConfigImpl;
import com.intellij.docker.registry.DockerRegistryConfiguration;
import com.intellij.docker.registry.DockerRepositoryModel;
import com.intellij.docker.registry.RegistryAuthCallback;
import com.intellij.docker.registry.RegistryRuntimeTask;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.Factory;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remoteServer.agent.util.CloudAgentLogger;
import com.intellij.remoteServer.agent.util.CloudRemoteApplication;
import com.intellij.remoteServer.configuration.deployment.DeploymentSource;
import com.intellij.remoteServer.runtime.ServerConnector;
import com.intellij.remoteServer.runtime.ServerTaskExecutor;
import com.intellij.remoteServer.runtime.deployment.DeploymentLogManager;
import com.intellij.remoteServer.runtime.deployment.DeploymentRuntime;
import com.intellij.remoteServer.runtime.deployment.DeploymentTask;
import com.intellij.remoteServer.runtime.deployment.ServerRuntimeInstance;
import com.intellij.remoteServer.util.CallbackWrapper;
import com.intellij.remoteServer.util.CloudApplicationRuntime;
import com.intellij.remoteServer.util.CloudServerRuntimeInstance;
import com.intellij.remoteServer.util.ServerRuntimeException;
import com.intellij.util.ParameterizedRunnable;
import com.intellij.util.ThrowableRunnable;
import com.intellij.util.containers.ContainerUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DockerServerRuntimeInstance extends CloudServerRuntimeInstance<DockerDeploymentConfiguration, DockerAgent, DockerCloudConfiguration> {

  private static final Logger LOG = Logger.getInstance("#" + DockerServerRuntimeInstance.class.getName());

  /**
   * The group returned by getDeploymentGroup for every source and configuration.
   */
  public static final String CONTAINER_DEPLOYMENT_GROUP = "Containers";
  public static final String IMAGE_DEPLOYMENT_GROUP = "Images";

  /**
   * Passed to the base constructor together with the jar path and the agent class name.
   */
  private static final String SPECIFICS_MODULE_NAME = "Docker-agent-impl-rt";
  private static final String SPECIFICS_JAR_PATH = "specifics/dockerSpecifics.jar";

  /**
   * Filled by deploy. An entry leaves only when the same configuration object is deployed again.
   * Disconnect marks every entry outdated but leaves the list as it is.
   */
  private List<DockerDeploymentRuntime> myDeploymentRuntimes = new ArrayList<DockerDeploymentRuntime>();
  /**
   * Application runtimes keyed by application name, so repeated lookups for one name share one
   * runtime object.
   */
  private Map<String, DockerApplicationRuntime> myApplicationName2Runtime = new HashMap<String, DockerApplicationRuntime>();

  public DockerServerRuntimeInstance(@NotNull DockerCloudConfiguration configuration,
                                     @NotNull ServerTaskExecutor taskExecutor,
                                     @NotNull List<File> libraryFiles) throws Exception {
    // The agent implementation is named by a string class name, and no extra library files are
    // given beyond libraryFiles.
    super(configuration, taskExecutor, libraryFiles,
          Collections.<File>emptyList(), SPECIFICS_MODULE_NAME, SPECIFICS_JAR_PATH,
          DockerAgent.class, "com.intellij.docker.agent.DockerAgentImpl");
  }

  @Override
  public void connect(final ServerConnector.ConnectionCallback<DockerDeploymentConfiguration> callback) {
    // On an old JDK the callback gets an error and the agent is never contacted.
    if (DockerCloudType.getInstance().isOldJdk()) {
      callback.errorOccurred("IDEA should be running on JDK 7+ to connect to Docker");
      return;
    }
    // The agent connects on the agent executor. The Computable returns null because only success
    // or failure matters here. A failure reaches callback.errorOccurred through onError.
    getAgentTaskExecutor().execute(
      new Computable() {
        @Override
        public Object compute() {
          // The configuration must be a DockerAgentConfig for this cast. The logger forwards the
          // agent's debug output and exceptions to this class's debug log.
          getAgent().connect((DockerAgentConfig)getConfiguration(), new CloudAgentLogger() {
            @Override
            public void debugEx(Exception e) {
              LOG.debug(e);
            }

            @Override
            public void debug(String message) {
              LOG.debug(message);
            }
          }, getAgentTaskExecutor());
          return null;
        }
      },
      new CallbackWrapper() {

        @Override
        public void onSuccess(Object result) {
          // Hands this instance to the framework as the connected server runtime.
          callback.connected(DockerServerRuntimeInstance.this);
        }

        @Override
        public void onError(String message) {
          callback.errorOccurred(message);
        }
      });
  }

  @Override
  public void deploy(@NotNull final DeploymentTask<DockerDeploymentConfiguration> task,
                     @NotNull final DeploymentLogManager logManager,
                     @NotNull final ServerRuntimeInstance.DeploymentOperationCallback callback) {
    getTaskExecutor().submit(new ThrowableRunnable<Exception>() {
      @Override
      public void run() throws Exception {
        // Iterates over a copy because matching runtimes are removed from myDeploymentRuntimes
        // inside the loop. Removing while iterating the list itself would throw
        // ConcurrentModificationException. The == test matches only the identical configuration
        // object, not an equal copy.
        for (DockerDeploymentRuntime deploymentRuntime : new ArrayList<DockerDeploymentRuntime>(myDeploymentRuntimes)) {
          if (deploymentRuntime.getConfiguration() == task.getConfiguration()) {
            deploymentRuntime.setOutdated();
            myDeploymentRuntimes.remove(deploymentRuntime);
          }
        }
        // The new runtime is registered before deploy starts, so a later redeploy or disconnect
        // can find it and mark it outdated.
        DockerDeploymentRuntime deploymentRuntime =
          new DockerDeploymentRuntime(getAgent(), task, logManager, getTaskExecutor(), getAgentTaskExecutor(), getConfiguration());
        myDeploymentRuntimes.add(deploymentRuntime);

        deploymentRuntime.deploy(callback);
      }
    }, callback);
  }

  @Override
  public void disconnect() {
    getTaskExecutor().submit(new Runnable() {
      @Override
      public void run() {
        // Every runtime is marked outdated before the agent disconnects.
        for (DockerDeploymentRuntime deploymentRuntime : myDeploymentRuntimes) {
          deploymentRuntime.setOutdated();
        }
        getAgent().disconnect();
      }
    });
  }

  @Override
  protected CloudApplicationRuntime createApplicationRuntime(CloudRemoteApplication applicationIdentity) {
    final String applicationName = applicationIdentity.getName();
    // The first call for a name creates the runtime, and later calls return the cached one.
    DockerApplicationRuntime result = ContainerUtil.getOrCreate(myApplicationName2Runtime, applicationName, new Factory<DockerApplicationRuntime>() {

      @Override
      public DockerApplicationRuntime create() {
        return new DockerApplicationRuntime(getTaskExecutor(), getAgentTaskExecutor(), applicationName);
      }
    });
    // The cached runtime is updated with the latest identity on every call. The identity must be a
    // DockerAgentApplication, or the cast throws ClassCastException.
    result.setApplication((DockerAgentApplication)applicationIdentity);
    return result;
  }

  @NotNull
  @Override
  public String getDeploymentName(@NotNull DeploymentSource source, DockerDeploymentConfiguration configuration) {
    // With no runtime, the name uses the configured container name and leaves out image and
    // container ids.
    return doGetDeploymentName(null, source, configuration);
  }

  @NotNull
  @Override
  public String getRuntimeDeploymentName(@NotNull DeploymentRuntime deploymentRuntime,
                                         @NotNull DeploymentSource source, DockerDeploymentConfiguration configuration) {
    // The runtime must be a DockerApplicationRuntime for this cast.
    return doGetDeploymentName((DockerApplicationRuntime)deploymentRuntime, source, configuration);
  }

  /**
   * Parts are joined with two spaces. Suppose the container is "web" and a non-Docker source's
   * presentable name is "app". Without a runtime this gives "web  Artifact: app". With a runtime
   * it adds "  Image Id: " and "  Id: " followed by the shortened ids. An empty container name
   * becomes "<unknown>".
   */
  private static String doGetDeploymentName(@Nullable DockerApplicationRuntime applicationRuntime,
                                            @NotNull DeploymentSource source,
                                            DockerDeploymentConfiguration configuration) {
    boolean hasDeploymentRuntime = applicationRuntime != null;
    String containerName =
      hasDeploymentRuntime ? applicationRuntime.getContainerName() : configuration.getContainerName();
    StringBuilder result = new StringBuilder();
    result.append(StringUtil.isEmpty(containerName) ? "<unknown>" : containerName);

    // Docker sources build their own label and are told whether a runtime exists. Any other source
    // is prefixed with "Artifact: ".
    String sourceName = source instanceof DockerDeploymentSource
                        ? ((DockerDeploymentSource)source).getPresentableDeploymentName(configuration, hasDeploymentRuntime)
                        : "Artifact: " + source.getPresentableName();
    // An empty source label is skipped, so no stray separator is appended.
    if (StringUtil.isNotEmpty(sourceName)) {
      result.append("  ");
      result.append(sourceName);
    }

    if (hasDeploymentRuntime) {
      result.append("  Image Id: ");
      // Both ids come from the runtime and pass through DockerIdUtil.shortedId before display.
      result.append(DockerIdUtil.shortedId(applicationRuntime.getImageId()));
      result.append("  Id: ");
      result.append(DockerIdUtil.shortedId(applicationRuntime.getContainerId()));
    }

    return result.toString();
  }

  /**
   * The request goes through two executors: it is queued on the task executor, then run against
   * the agent on the agent executor. The parsed container config goes to callback.succeeded, and
   * an error message goes to callback.errorOccurred.
   */
  public void parseCliOptions(final DockerParseCliConfig config,
                              final DockerAgentPathMapper pathMapper,
                              final DockerParseCliCallback callback) {
    getTaskExecutor().submit(new ThrowableRunnable<Throwable>() {
      @Override
      public void run() throws Throwable {
        getAgentTaskExecutor().execute(
          new Computable<DockerAgentContainerConfig>() {
            @Override
            public DockerAgentContainerConfig compute() {
              return getAgent().parseCliOptions(config, pathMapper);
            }
          },
          new CallbackWrapper<DockerAgentContainerConfig>() {

            @Override
            public void onSuccess(DockerAgentContainerConfig result) {
              callback.succeeded(result);
            }

            @Override
            public void onError(String message) {
              callback.errorOccurred(message);
            }
          });
      }
    }, callback);
  }

  @Nullable
  @Override
  public String getDeploymentGroup(@NotNull DeploymentSource source, DockerDeploymentConfiguration configuration) {
    // Every deployment is grouped under Containers, whatever its source or configuration.
    return CONTAINER_DEPLOYMENT_GROUP;
  }

  public void pullImage(DockerRepositoryModel repositoryModel, final ParameterizedRunnable<String> onSuccess) {
    final DockerAgentRepositoryConfig repositoryConfig = new DockerAgentRepositoryConfigImpl(repositoryModel);
    // The tag is computed once, so the progress text, the success text and onSuccess all see the
    // same string.
    final String qualifiedTag = repositoryConfig.getQualifiedTag();

    // doPerform runs the pull on the agent with a progress callback, and succeeded then passes the
    // tag to onSuccess. For a tag "x", perform receives "Pulling x" and "x pulled successfully".
    new RegistryRuntimeTask() {
      @Override
      protected void doPerform(DockerAgentProgressCallback callback) {
        getAgent().pullImage(repositoryConfig, callback);
      }

      @Override
      protected void succeeded() {
        onSuccess.run(qualifiedTag);
      }
    }.perform(getTaskExecutor(), getAgentTaskExecutor(), "Pulling " + qualifiedTag, qualifiedTag + " pulled successfully");
  }

  public void imageRegistryAuth(final DockerRegistryConfiguration registry, final RegistryAuthCallback callback) {
    getTaskExecutor().submit(new Runnable() {
      @Override
      public void run() {
        try {
          // This execute takes no callback. callback.succeeded runs only after it returns
          // normally, and a ServerRuntimeException from it becomes errorOccurred with the
          // exception's message.
          getAgentTaskExecutor().execute(new Computable<Object>() {
            @Override
            public Object compute() {
              getAgent().imageRegistryAuth(registry.getAuthConfig());
              return null;
            }
          });
          callback.succeeded();
        }
        catch (ServerRuntimeException e) {
          callback.errorOccurred(e.getMessage());
        }
      }
    });
  }
}
