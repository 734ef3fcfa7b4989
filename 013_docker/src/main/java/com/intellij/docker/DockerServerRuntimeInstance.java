/*
 * Connects to a Docker daemon through an agent loaded from a separate jar, deploys
 * single-container and compose configurations, and presents images, containers and compose
 * services as a tree of application runtimes. Each agent call runs on getAgentTaskExecutor, and
 * most public operations first queue their work on getTaskExecutor so callers do not block on the
 * daemon. Single-container deployments are kept in a list and compose deployments in a map keyed
 * by deployment name. createApplicationRuntime consults that map to place each container under its
 * compose service, or else under the fixed Containers or Images group that getApplications lists
 * first.
 */
package com.intellij.docker;

import com.intellij.docker.agent.DockerAgent;
import com.intellij.docker.agent.DockerAgentApplication;
import com.intellij.docker.agent.DockerAgentConfig;
import com.intellij.docker.agent.DockerAgentPathMapper;
import com.intellij.docker.agent.DockerAgentProgressCallback;
import com.intellij.docker.agent.DockerAgentRepositoryConfig;
import com.intellij.docker.agent.DockerParseCliConfig;
import com.intellij.docker.agent.settings.DockerAgentContainerConfig;
import com.intellij.docker.cli.DockerParseCliCallback;
import com.intellij.docker.deploymentSource.DockerComposeDeploymentSource;
import com.intellij.docker.deploymentSource.DockerDeploymentSource;
import com.intellij.docker.registry.DockerAgentRepositoryConfigImpl;
import com.intellij.docker.registry.DockerRegistryConfiguration;
import com.intellij.docker.registry.DockerRepositoryModel;
import com.intellij.docker.registry.RegistryAuthCallback;
import com.intellij.docker.registry.RegistryRuntimeTask;
import com.intellij.execution.ExecutionException;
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
import com.intellij.remoteServer.runtime.deployment.DeploymentStatus;
import com.intellij.remoteServer.runtime.deployment.DeploymentTask;
import com.intellij.remoteServer.runtime.deployment.ServerRuntimeInstance;
import com.intellij.remoteServer.util.AgentTaskExecutor;
import com.intellij.remoteServer.util.CallbackWrapper;
import com.intellij.remoteServer.util.CloudApplicationRuntime;
import com.intellij.remoteServer.util.CloudServerRuntimeInstance;
import com.intellij.remoteServer.util.ServerRuntimeException;
import com.intellij.util.ParameterizedRunnable;
import com.intellij.util.ThrowableRunnable;
import com.intellij.util.concurrency.Semaphore;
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
  /**
   * Receives the agent's debug output that connect forwards through its logger.
   */
  private static final Logger LOG = Logger.getInstance("#" + DockerServerRuntimeInstance.class.getName());
  /**
   * Passed to the superclass constructor together with the jar path below and the agent
   * implementation class name.
   */
  private static final String SPECIFICS_MODULE_NAME = "Docker-agent-impl-rt";
  private static final String SPECIFICS_JAR_PATH = "specifics/dockerSpecifics.jar";
  /**
   * Runtimes for non-compose deployments; deploy removes any entry whose configuration is the same
   * object before adding a new one, so each configuration object has at most one entry here.
   */
  private List<DockerDeploymentRuntime> myDeploymentRuntimes = new ArrayList<>();
  /**
   * Keyed by getDeploymentName, so a redeploy that yields the same name replaces the earlier
   * entry.
   */
  private Map<String, DockerComposeDeploymentRuntime> myComposeDeploymentRuntimes = new HashMap<>();

  /**
   * Lets the same application name map to the same runtime object across refreshes, so only its
   * application and parent are updated.
   */
  private Map<String, DockerApplicationRuntime> myApplicationName2Runtime = new HashMap<>();

  /**
   * Field initializers run after the superclass constructor returns, so both executors already
   * exist here; this group is also the parent passed to every single-container deployment runtime.
   */
  private final DockerApplicationRuntime myContainersGroup = new ApplicationGroupRuntime(getTaskExecutor(),
                                                                                         getAgentTaskExecutor(),
                                                                                         "Containers");
  /**
   * Parent for applications that have no container id.
   */
  private final DockerApplicationRuntime myImagesGroup = new ApplicationGroupRuntime(getTaskExecutor(),
                                                                                     getAgentTaskExecutor(),
                                                                                     "Images");

  public DockerServerRuntimeInstance(@NotNull DockerCloudConfiguration configuration,
                                     @NotNull ServerTaskExecutor asyncTasksExecutor,
                                     @NotNull final List<File> libraryFiles) throws Exception {
    super(configuration, asyncTasksExecutor, libraryFiles, Collections.emptyList(),
          SPECIFICS_MODULE_NAME, SPECIFICS_JAR_PATH,
          DockerAgent.class, "com.intellij.docker.agent.DockerAgentImpl");
  }

  @Override
  public void connect(final ServerConnector.ConnectionCallback<DockerDeploymentConfiguration> callback) {

    // Fails through the callback instead of throwing, so the caller's error path stays the same as
    // for agent failures.
    if (DockerCloudType.getInstance().isOldJdk()) {
      callback.errorOccurred("IDEA should be running on JDK 7+ to connect to Docker");
      return;
    }

    // The result of compute is unused and only satisfies Computable; a failure in the agent
    // reaches onError as a message, and success hands this instance to the caller.
    getAgentTaskExecutor().execute(new Computable<Object>() {
      @Override
      public Object compute() {
        getAgent().connect(getConfiguration(), new CloudAgentLogger() {
          @Override
          public void debugEx(Exception exception) {
            LOG.debug(exception);
          }

          @Override
          public void debug(String s) {
            LOG.debug(s);
          }
        }, getAgentTaskExecutor());
        return null;
      }
    }, new CallbackWrapper<Object>() {
      public void onSuccess(Object result) {
        callback.connected(DockerServerRuntimeInstance.this);
      }

      public void onError(String message) {
        callback.errorOccurred(message);
      }
    });
  }

  @Override
  public void deploy(@NotNull final DeploymentTask<DockerDeploymentConfiguration> task,
                     @NotNull final DeploymentLogManager logManager,
                     @NotNull final DeploymentOperationCallback callback) {
    getTaskExecutor().submit(new ThrowableRunnable<Exception>() {
      @Override
      public void run() throws Exception {
        // Iterates over a copy because removing from the list being iterated would throw
        // ConcurrentModificationException; == compares identity, so an equal but distinct
        // configuration object does not match.
        for (DockerDeploymentRuntime deploymentRuntime : new ArrayList<>(myDeploymentRuntimes)) {
          if (deploymentRuntime.getConfiguration() == task.getConfiguration()) {
            deploymentRuntime.setOutdated();
            myDeploymentRuntimes.remove(deploymentRuntime);
          }
        }
        // Compose sources go into the map; every other source goes into the list with
        // myContainersGroup as its parent.
        if (task.getSource() instanceof DockerComposeDeploymentSource) {
          DockerComposeDeploymentRuntime composeDeploymentRuntime =
            new DockerComposeDeploymentRuntime(getAgent(), task, logManager, getTaskExecutor(), getAgentTaskExecutor(), getConfiguration());
          // For a compose source the name starts with "Compose:", then two spaces and the source's
          // presentable name if it is not empty.
          String deploymentName = getDeploymentName(task.getSource(), task.getConfiguration());
          myComposeDeploymentRuntimes.put(deploymentName, composeDeploymentRuntime);
          composeDeploymentRuntime.deploy(callback);
        }
        else {
          DockerDeploymentRuntime deploymentRuntime =
            new DockerDeploymentRuntime(getAgent(), task, logManager, getTaskExecutor(), getAgentTaskExecutor(), getConfiguration(), myContainersGroup);
          myDeploymentRuntimes.add(deploymentRuntime);
          deploymentRuntime.deploy(callback);
        }
      }
    }, callback);
  }

  @Override
  public void disconnect() {
    // Marks each single-container runtime outdated before the agent disconnects, all on the task
    // executor.
    getTaskExecutor().submit(new Runnable() {
      @Override
      public void run() {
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
    // The cast requires every identity passed here to be a DockerAgentApplication.
    DockerAgentApplication application = (DockerAgentApplication)applicationIdentity;
    DockerApplicationRuntime result =
      ContainerUtil.getOrCreate(myApplicationName2Runtime, applicationName, new Factory<DockerApplicationRuntime>() {
        @Override
        public DockerApplicationRuntime create() {
          return new DockerApplicationRuntime(getTaskExecutor(), getAgentTaskExecutor(), applicationName, null);
        }
      });
    // The runtime is reused, but it is given the latest application object on each call.
    result.setApplication(application);

    // Example: a container whose id appears in a compose service's container ids gets that service
    // as parent, an unmatched id gets the Containers group, and a null id gets the Images group.
    String containerId = application.getContainerId();
    DockerApplicationRuntime parent;
    if (containerId == null) {
      parent = myImagesGroup;
    }
    else {
      DockerComposeDeploymentRuntime.ServiceRuntime service = findService(containerId);
      parent = service == null ? myContainersGroup : service;
    }
    result.setParent(parent);
    return result;
  }

  @Nullable
  private DockerComposeDeploymentRuntime.ServiceRuntime findService(String containerId) {
    for (DockerComposeDeploymentRuntime composeDeploymentRuntime : myComposeDeploymentRuntimes.values()) {
      for (DockerComposeDeploymentRuntime.ServiceRuntime serviceRuntime : composeDeploymentRuntime.getServiceRuntimes()) {
        if (serviceRuntime.getContainerIds().contains(containerId)) {
          return serviceRuntime;
        }
      }
    }
    return null;
  }

  @NotNull
  @Override
  public String getDeploymentName(@NotNull DeploymentSource source, DockerDeploymentConfiguration configuration) {
    // Passing no runtime makes the container name come from the configuration.
    return doGetDeploymentName(null, source, configuration);
  }

  @NotNull
  @Override
  public String getRuntimeDeploymentName(@NotNull final DeploymentRuntime deploymentRuntime, @NotNull DeploymentSource source,
                                         DockerDeploymentConfiguration configuration) {
    return doGetDeploymentName((DockerApplicationRuntime)deploymentRuntime, source, configuration);
  }

  /**
   * Example: container name "web" and a non-Docker source named "app.war" give "web  Artifact:
   * app.war"; an empty or null container name gives "<unknown>" instead of "web".
   */
  private static String doGetDeploymentName(@Nullable DockerApplicationRuntime applicationRuntime, @NotNull DeploymentSource source,
                                            DockerDeploymentConfiguration configuration) {
    boolean hasDeploymentRuntime = applicationRuntime != null;
    StringBuilder result = new StringBuilder();
    if (source instanceof DockerComposeDeploymentSource) {
      result.append("Compose:");
    }
    else {
      // A deployed runtime reports its own container name, which takes priority over the
      // configured one.
      String containerName = hasDeploymentRuntime ? applicationRuntime.getContainerName() : configuration.getContainerName();
      result.append(StringUtil.isEmpty(containerName) ? "<unknown>" : containerName);
    }
    String sourceName = source instanceof DockerDeploymentSource
                     ? ((DockerDeploymentSource)source).getPresentableDeploymentName(configuration, hasDeploymentRuntime)
                     : "Artifact: " + source.getPresentableName();
    // When the source name is empty, the two-space separator is skipped and only the prefix
    // remains.
    if (StringUtil.isNotEmpty(sourceName)) {
      result.append("  ");
      result.append(sourceName);
    }

    return result.toString();
  }

  public void parseCliOptions(final DockerParseCliConfig parseCliConfig, final DockerAgentPathMapper pathMapper, final DockerParseCliCallback callback) {
    // The agent call is queued behind the task executor, and errors from either stage reach the
    // same callback.
    getTaskExecutor().submit(new ThrowableRunnable<Throwable>() {
      @Override
      public void run() throws Throwable {
        getAgentTaskExecutor().execute(new Computable<DockerAgentContainerConfig>() {
          @Override
          public DockerAgentContainerConfig compute() {
            return getAgent().parseCliOptions(parseCliConfig, pathMapper);
          }
        }, new CallbackWrapper<DockerAgentContainerConfig>() {
          @Override
          public void onSuccess(DockerAgentContainerConfig result) {
            callback.succeeded(result);
          }

          public void onError(String message) {
            callback.errorOccurred(message);
          }
        });
      }
    }, callback);
  }

  public void pullImage(final DockerRepositoryModel repositoryModel, ParameterizedRunnable<String> onSuccess) {
    // The qualified tag is computed once and reused for the progress title, the success message
    // and onSuccess.
    final DockerAgentRepositoryConfig repositoryConfig = new DockerAgentRepositoryConfigImpl(repositoryModel);
    final String qualifiedTag = repositoryConfig.getQualifiedTag();

    // perform receives both executors with the titles; doPerform makes the agent call with a
    // progress callback, and succeeded hands the tag to onSuccess.
    new RegistryRuntimeTask() {
      @Override
      protected void doPerform(DockerAgentProgressCallback progressCallback) {
        getAgent().pullImage(repositoryConfig, progressCallback);
      }

      @Override
      protected void succeeded() {
        onSuccess.run(qualifiedTag);
      }
    }.perform(getTaskExecutor(), getAgentTaskExecutor(),
              "Pulling " + qualifiedTag,
              qualifiedTag + " pulled successfully");
  }

  public void imageRegistryAuth(final DockerRegistryConfiguration registry, final RegistryAuthCallback callback) {
    getTaskExecutor().submit(new Runnable() {
      @Override
      public void run() {
        try {
          // This form of execute takes no callback; succeeded runs only after it returns normally,
          // and a ServerRuntimeException is reported through errorOccurred with its message.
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

  @Override
  protected List<CloudApplicationRuntime> getApplications() throws ServerRuntimeException {
    // Order of the result: both groups, then compose service runtimes, then the superclass's
    // applications.
    List<CloudApplicationRuntime> result = new ArrayList<CloudApplicationRuntime>();
    result.add(myContainersGroup);
    result.add(myImagesGroup);
    try {
      // wait until every compose deployment has polled its service containers
      final Semaphore semaphore = new Semaphore();
      for (DockerComposeDeploymentRuntime composeDeploymentRuntime : myComposeDeploymentRuntimes.values()) {
        semaphore.down();
        composeDeploymentRuntime.pollServiceContainers(new DockerComposeDeploymentRuntime.CollectingContainerIdsCallback() {
          @Override
          public void checkServiceContainerIds(DockerComposeDeploymentRuntime.ServiceRuntime runtime) {
          }

          @Override
          public void allServicesProcessed() {
            semaphore.up();
          }
        });
        // Services are added as nodes right after their poll starts, while waitFor below holds the
        // return until the polls finish.
        result.addAll(composeDeploymentRuntime.getServiceRuntimes());
      }
      semaphore.waitFor();
    }
    catch (ExecutionException e) {
      // Wrapped so callers of getApplications only see ServerRuntimeException.
      throw new ServerRuntimeException(e);
    }
    result.addAll(super.getApplications());
    return result;
  }

  /**
   * Fixed group node whose status always shows the Docker cloud type icon with the group name,
   * built once in the constructor.
   */
  private static class ApplicationGroupRuntime extends DockerApplicationRuntime {
    private final DeploymentStatus myStatus;

    public ApplicationGroupRuntime(ServerTaskExecutor taskExecutor,
                                   AgentTaskExecutor agentTaskExecutor, String groupName) {
      super(taskExecutor, agentTaskExecutor, groupName, null);
      myStatus = new DeploymentStatus(DockerCloudType.getInstance().getIcon(), groupName, false);
    }

    @Nullable
    @Override
    public DeploymentStatus getStatus() {
      return myStatus;
    }
  }
}
