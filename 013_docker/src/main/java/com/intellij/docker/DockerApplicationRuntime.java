package com.intellij.docker;

import com.intellij.docker.agent.DockerAgentApplication;
import com.intellij.docker.agent.DockerAgentProgressCallback;
import com.intellij.docker.agent.DockerAgentRepositoryConfig;
import com.intellij.docker.agent.DockerUtil;
import com.intellij.docker.agent.settings.DockerAgentContainerConfig;
import com.intellij.docker.registry.DockerAgentRepositoryConfigImpl;
import com.intellij.docker.registry.DockerRepositoryModel;
import com.intellij.docker.registry.RegistryRuntimeTask;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.util.Computable;
import com.intellij.remoteServer.ServerType;
import com.intellij.remoteServer.agent.util.CloudAgentLoggingHandler;
import com.intellij.remoteServer.runtime.ServerTaskExecutor;
import com.intellij.remoteServer.runtime.deployment.DeploymentRuntime;
import com.intellij.remoteServer.runtime.deployment.DeploymentStatus;
import com.intellij.remoteServer.util.AgentTaskExecutor;
import com.intellij.remoteServer.util.CloudApplicationRuntime;
import com.intellij.remoteServer.util.ServerRuntimeException;
import com.intellij.util.Consumer;
import com.intellij.util.ParameterizedRunnable;
import com.intellij.util.containers.hash.HashSet;
import com.intellij.util.execution.ParametersListUtil;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One Docker container or bare image shown as a deployment. Its cached names, id and status come
 * from the last setApplication call.
 */
public class DockerApplicationRuntime extends CloudApplicationRuntime {

  private final ServerTaskExecutor myTaskExecutor;
  private final AgentTaskExecutor myAgentTaskExecutor;
  private DockerApplicationRuntime myParent;

  private DockerAgentApplication myAgentApplication;
  private String[] myContainerNames;
  private String myImageId;
  private DeploymentStatus myStatus;
  private String myStatusText;
  private Set<String> myImageRepoTags;

  public DockerApplicationRuntime(ServerTaskExecutor taskExecutor,
                                  AgentTaskExecutor agentTaskExecutor,
                                  String applicationName,
                                  DockerApplicationRuntime parent) {
    super(applicationName);
    myTaskExecutor = taskExecutor;
    myAgentTaskExecutor = agentTaskExecutor;
    myParent = parent;
  }

  @Override
  protected ServerTaskExecutor getTaskExecutor() {
    return myTaskExecutor;
  }

  @Override
  protected AgentTaskExecutor getAgentTaskExecutor() {
    return myAgentTaskExecutor;
  }

  @Override
  protected ServerType<?> getCloudType() {
    return DockerCloudType.getInstance();
  }

  /**
   * A null container id marks a bare image entry, which gets the IMAGE status and its repo tags
   * instead of a container status.
   */
  protected void setApplication(DockerAgentApplication application) {
    myAgentApplication = application;

    String containerId = application.getContainerId();
    myContainerNames = application.getContainerNames();
    myImageId = application.getImageId();

    if (containerId != null) {
      myStatusText = application.getContainerStatus();
      if (DockerUtil.isStartedStatus(myStatusText)) {
        myStatus = DeploymentStatus.DEPLOYED;
      }
      else {
        if (DockerUtil.isStoppedStatus(myStatusText)) {
          myStatus = DockerDeploymentStatus.STOPPED;
        }
        else {
          myStatus = DeploymentStatus.DEPLOYING; // this is some intermediate state: "restarting" ...
        }
      }
    }
    else {
      myStatus = DockerDeploymentStatus.IMAGE;
      // Repo tags are filled only for image entries; a container entry does not touch this field.
      myImageRepoTags = new HashSet<>();
      myImageRepoTags.addAll(Arrays.asList(application.getImageRepoTags()));
    }
  }

  /**
   * myAgentApplication is null until setApplication runs. Only this getter checks for that; the
   * task methods below assume it is already set.
   */
  @Nullable
  public String getContainerId() {
    return myAgentApplication != null ? myAgentApplication.getContainerId() : null;
  }

  /**
   * Picks the lexicographically smallest name, so the result does not depend on array order. For
   * example, {"/web", "/api"} gives "/api". Returns null when there are no names.
   */
  @Nullable
  public String getContainerName() {
    return myContainerNames != null && myContainerNames.length != 0 ?
           new TreeSet<>(Arrays.asList(myContainerNames)).first() :
           null;
  }

  @Nullable
  public String getImageId() {
    return myImageId;
  }

  @Nullable
  public Set<String> getImageRepoTags() {
    return myImageRepoTags;
  }

  @Nullable
  public String[] getContainerNames() {
    return myContainerNames;
  }

  @Nullable
  public DeploymentStatus getStatus() {
    return myStatus;
  }

  @Nullable
  public String getStatusText() {
    return myStatusText;
  }

  @Nullable
  @Override
  public CloudApplicationRuntime getParent() {
    return myParent;
  }

  /**
   * Not final, so a runtime can be moved under another parent after construction.
   */
  public void setParent(DockerApplicationRuntime parent) {
    myParent = parent;
  }

  public void startContainer() {
    new StatusChangingTask() {
      protected void doAgentTask() {
        myAgentApplication.startContainer();
      }
    }.run(DeploymentStatus.DEPLOYING, "Starting", DeploymentStatus.DEPLOYED, "Started");
  }

  public void stopContainer() {
    new StatusChangingTask() {
      protected void doAgentTask() {
        myAgentApplication.stopContainer();
      }
    }.run(DeploymentStatus.UNDEPLOYING, "Stopping", DockerDeploymentStatus.STOPPED, null);
  }

  public void deleteContainer() {
    new StatusChangingTask() {
      protected void doAgentTask() {
        myAgentApplication.deleteContainer();
      }
    }.run(DeploymentStatus.UNDEPLOYING, "Deleting", DeploymentStatus.NOT_DEPLOYED, "Deleted");
  }

  public void showLog(Project project, Runnable onFinished) {
    new LoggingTask(this) {
      @Override
      protected void run(CloudAgentLoggingHandler loggingHandler) {
        myAgentApplication.showLog(loggingHandler);
      }
    }.perform(project, onFinished);
  }

  public void inspect2Log(Project project, Runnable onFinished) {
    new LoggingTask(this) {
      @Override
      protected void run(CloudAgentLoggingHandler loggingHandler) {
        myAgentApplication.inspect2log(loggingHandler);
      }
    }.perform(project, onFinished);
  }

  /**
   * The callback runs on the task executor thread and only after a successful inspect. An agent
   * failure is shown as an error notification instead.
   */
  public void inspect(final ParameterizedRunnable<DockerAgentContainerConfig> onInspected) {
    getTaskExecutor().submit(new Runnable() {
      public void run() {
        try {
          DockerAgentContainerConfig config = getAgentTaskExecutor().execute(new Computable<DockerAgentContainerConfig>() {
            public DockerAgentContainerConfig compute() {
              return myAgentApplication.inspect();
            }
          });
          onInspected.run(config);
        }
        catch (ServerRuntimeException e) {
          getCloudNotifier().showMessage(e.getMessage(), MessageType.ERROR);
        }
      }
    });
  }

  public void showProcesses(Project project, Runnable onFinished) {
    new LoggingTask(this) {
      @Override
      protected void run(CloudAgentLoggingHandler loggingHandler) {
        myAgentApplication.showProcesses(loggingHandler);
      }
    }.perform(project, onFinished);
  }

  public void attach(Project project, Runnable onFinished) {
    new LoggingTask(this) {
      @Override
      protected void run(CloudAgentLoggingHandler loggingHandler) {
        myAgentApplication.attach(loggingHandler);
      }
    }.perform(project, onFinished);
  }


  public void attachWebsocket(Project project, Runnable onFinished) {
    new LoggingTask(this) {
      @Override
      protected void run(CloudAgentLoggingHandler loggingHandler) {
        myAgentApplication.attachWebsocket(loggingHandler);
      }
    }.perform(project, onFinished);
  }

  /**
   * The command line is split into arguments, with quoted parts kept together: sh -c "ls -l"
   * becomes sh, -c and ls -l.
   */
  public void exec(Project project, final String command, final String description, Runnable onFinished) {
    new LoggingTask(this) {
      @Override
      protected void run(CloudAgentLoggingHandler loggingHandler) {
        myAgentApplication.exec(loggingHandler, ParametersListUtil.parseToArray(command), description);
      }
    }.perform(project, onFinished);
  }


  public void deleteImage() {
    new StatusChangingTask() {
      protected void doAgentTask() {
        myAgentApplication.deleteImage();
      }
    }.run(DeploymentStatus.UNDEPLOYING, "Deleting", DeploymentStatus.NOT_DEPLOYED, "Deleted");
  }

  /**
   * The consumer gets the new container id only on success; a failure is reported as an error
   * notification.
   */
  public void createContainer(final Consumer<String> containerIdConsumer) {
    getTaskExecutor().submit(new Runnable() {
      @Override
      public void run() {
        try {
          String containerId = getAgentTaskExecutor().execute(new Computable<String>() {
            public String compute() {
              return myAgentApplication.createContainer();
            }
          });
          containerIdConsumer.consume(containerId);
        }
        catch (ServerRuntimeException e) {
          getCloudNotifier().showMessage(e.getMessage(), MessageType.ERROR);
        }
      }
    });
  }

  /**
   * Reports no undeploy support, so callers are expected not to call undeploy, which always
   * throws.
   */
  @Override
  public boolean isUndeploySupported() {
    return false;
  }

  @Override
  public void undeploy(@NotNull DeploymentRuntime.UndeploymentTaskCallback callback) {
    throw new UnsupportedOperationException();
  }

  public void pushImage(DockerRepositoryModel repositoryModel) {
    final DockerAgentRepositoryConfig repositoryConfig = new DockerAgentRepositoryConfigImpl(repositoryModel);
    // Derived once on the calling thread and reused in both the progress text and the success
    // message.
    final String qualifiedTag = repositoryConfig.getQualifiedTag();
    new RegistryRuntimeTask() {
      @Override
      protected void doPerform(DockerAgentProgressCallback progressCallback) {
        myAgentApplication.pushImage(repositoryConfig, progressCallback);
      }
    }.perform(getTaskExecutor(), getAgentTaskExecutor(), "Pushing " + qualifiedTag, qualifiedTag + " pushed successfully");
  }

  /**
   * onFinished runs only if the update succeeded; on failure an error notification is shown and
   * onFinished is not called.
   */
  public void updateContainer(final DockerAgentContainerConfig config, final Runnable onFinished) {
    getTaskExecutor().submit(new Runnable() {
      @Override
      public void run() {
        try {
          getAgentTaskExecutor().execute(new Computable() {
            @Override
            public Object compute() {
              myAgentApplication.updateContainer(config);
              return null;
            }
          });
          onFinished.run();
        }
        catch (ServerRuntimeException e) {
          getCloudNotifier().showMessage(e.getMessage(), MessageType.ERROR);
        }
      }
    });
  }

  /**
   * Runs one agent call while the deployment model shows a transition status. Only a successful
   * call copies the target status and text into myStatus and myStatusText. The finally block then
   * publishes whatever those fields hold, so a failed call falls back to the status held before.
   * For example, a failed stop on a DEPLOYED container shows UNDEPLOYING "Stopping" and then
   * DEPLOYED again.
   */
  private abstract class StatusChangingTask {

    public void run(final DeploymentStatus transitionStatus,
                    final String transitionStatusText,
                    final DeploymentStatus targetStatus,
                    final String targetStatusText) {
      // Set before submitting, so the transition status is visible while the agent call is still
      // queued.
      getDeploymentModel().setStatus(transitionStatus, transitionStatusText);
      getTaskExecutor().submit(new Runnable() {
        @Override
        public void run() {
          try {
            getAgentTaskExecutor().execute(new Computable<Object>() {
              public Object compute() {
                doAgentTask();
                return null;
              }
            });
            myStatus = targetStatus;
            myStatusText = targetStatusText;
          }
          catch (ServerRuntimeException e) {
            getCloudNotifier().showMessage(e.getMessage(), MessageType.ERROR);
          }
          finally {
            // Runs on success and on failure alike; without it a failed call would leave the
            // transition status showing.
            getDeploymentModel().setStatus(myStatus, myStatusText);
          }
        }
      });
    }

    protected abstract void doAgentTask();
  }
}
