/*
 * Represents one application known to the Docker agent, either a container or a bare image, and
 * runs container and image operations on it. setApplication copies the agent's view into fields
 * and derives a deployment status from it. Start, stop and delete go through StatusChangingTask,
 * which raises the internal-change flag that checkAndClearInternalChangeStatus reads and clears
 * once. Log-style actions run through LoggingTask, and promise-based calls use
 * TasksKt.makeAgentPromise with reportError as the shared failure handler. The operations
 * dereference myAgentApplication without a null check, so they expect an application to have been
 * set first.
 */
package com.intellij.docker.runtimes;

import com.intellij.docker.DockerDeploymentStatus;
import com.intellij.docker.agent.ContainerUpdateResult;
import com.intellij.docker.agent.DockerAgentApplication;
import com.intellij.docker.agent.DockerAgentProgressCallback;
import com.intellij.docker.agent.DockerAgentRepositoryConfig;
import com.intellij.docker.agent.DockerUtil;
import com.intellij.docker.agent.settings.DockerAgentContainerConfig;
import com.intellij.docker.agent.settings.DockerAgentContainerInspection;
import com.intellij.docker.registry.DockerAgentRepositoryConfigImpl;
import com.intellij.docker.registry.DockerRepositoryModel;
import com.intellij.docker.registry.RegistryRuntimeTask;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.util.Computable;
import com.intellij.remoteServer.agent.util.CloudAgentLoggingHandler;
import com.intellij.remoteServer.runtime.deployment.DeploymentRuntime;
import com.intellij.remoteServer.util.ServerRuntimeException;
import com.intellij.util.Consumer;
import com.intellij.util.execution.ParametersListUtil;

import java.util.Arrays;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DockerApplicationRuntime extends DockerRuntimeBase implements DockerPhysicalRuntime<DockerAgentApplication>, DockerImageRuntime {

  /**
   * Null until setApplication runs; the getters below check for null, but the task methods do not.
   */
  private DockerAgentApplication myAgentApplication;
  private String[] myContainerNames;
  private String myImageId;
  /**
   * Written only when the application has no container, so a later container update leaves the
   * previous tags in place.
   */
  private String[] myImageRepoTags;
  /**
   * Volatile so that a write from one thread is seen by another. It is set by
   * StatusChangingTask.run and updateContainer, and cleared by checkAndClearInternalChangeStatus.
   */
  private volatile boolean myInternalStatusChange;

  public DockerApplicationRuntime(@NotNull DockerRuntimeContext context,
                                  String applicationName,
                                  @Nullable DockerParentRuntime parent) {
    super(context, applicationName);
    setParent(parent);
  }

  @Override
  public @Nullable DockerAgentApplication getAgentApplication() {
    return myAgentApplication;
  }

  @Override
  protected void internalSetAgentApplication(@NotNull DockerAgentApplication application) {
    setApplication(application);
  }

  /**
   * True once after this runtime changed its own status (start, stop, delete), so the next refresh
   * reports it even when the status it reads looks the same.
   */
  boolean checkAndClearInternalChangeStatus() {
    boolean result = myInternalStatusChange;
    myInternalStatusChange = false;
    return result;
  }

  protected void setApplication(DockerAgentApplication application) {
    myAgentApplication = application;

    // A non-null container id means the status comes from the container's status text; a null id
    // means there is only an image.
    String containerId = application.getContainerId();
    myContainerNames = application.getContainerNames();
    myImageId = application.getImageId();

    if (containerId != null) {
      String statusText = application.getContainerStatus();
      // The raw status text is kept as the custom text. A text that counts as started shows as
      // DEPLOYED, a stopped one as STOPPED, and anything else falls through to DEPLOYING.
      if (DockerUtil.isStartedStatus(statusText)) {
        silentlySetStatus(DockerDeploymentStatus.DEPLOYED.withCustomText(statusText));
      }
      else {
        if (DockerUtil.isStoppedStatus(statusText)) {
          silentlySetStatus(DockerDeploymentStatus.STOPPED.withCustomText(statusText));
        }
        else {
          silentlySetStatus(DockerDeploymentStatus.DEPLOYING.withCustomText(statusText)); // this is some intermediate state: "restarting" ...
        }
      }
    }
    else {
      // Repo tags are only read on the image path.
      silentlySetStatus(DockerDeploymentStatus.IMAGE);
      myImageRepoTags = application.getImageRepoTags();
    }
    // Runs after the fields and status are updated, so the hook sees the new state.
    onSetAgentApplication();
  }

  @Nullable
  public String getContainerId() {
    return myAgentApplication != null ? myAgentApplication.getContainerId() : null;
  }

  @Nullable
  public String getContainerName() {
    // Sorting picks the lexicographically smallest name, whatever order the agent returns. For
    // example, {"/web", "/api"} gives "/api". A null or empty array gives null.
    return myContainerNames != null && myContainerNames.length != 0 ?
           new TreeSet<>(Arrays.asList(myContainerNames)).first() :
           null;
  }

  @Nullable
  public String getImageId() {
    return myImageId;
  }

  @Nullable
  public String[] getImageRepoTags() {
    return myImageRepoTags;
  }

  @Nullable
  public String[] getContainerNames() {
    return myContainerNames;
  }

  @Nullable
  public String getImageParentId() {
    return myAgentApplication != null ? myAgentApplication.getImageParentId() : null;
  }

  /**
   * The transition status is shown while the agent call runs, and the target status follows once
   * it is done.
   */
  public void startContainer() {
    new StatusChangingTask() {
      protected void doAgentTask() {
        myAgentApplication.startContainer();
      }
    }.run(DockerDeploymentStatus.DEPLOYING.withCustomText("Starting"), DockerDeploymentStatus.DEPLOYED.withCustomText("Started"));
  }

  /**
   * Stopping reuses the DELETING status with "Stopping" as its text during the transition.
   */
  public void stopContainer() {
    new StatusChangingTask() {
      protected void doAgentTask() {
        myAgentApplication.stopContainer();
      }
    }.run(DockerDeploymentStatus.DELETING.withCustomText("Stopping"), DockerDeploymentStatus.STOPPED);
  }

  public void deleteContainer() {
    new StatusChangingTask() {
      protected void doAgentTask() {
        myAgentApplication.deleteContainer();
      }
    }.run(DockerDeploymentStatus.DELETING, DockerDeploymentStatus.DELETED);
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
        // The whole inspect JSON is logged as a single line to the inspect log.
        String inspectJson = myAgentApplication.computeInspectJson();
        loggingHandler.getOrCreateLogListener(DockerAgentApplication.INSPECT_LOG_NAME).lineLogged(inspectJson);
      }
    }.perform(project, onFinished);
  }

  /**
   * Completes on the task executor thread after the agent call; an agent failure completes it
   * exceptionally (see reportError).
   */
  public CompletableFuture<DockerAgentContainerInspection> promiseInspect() {
    return TasksKt.makeAgentPromise(this, () -> myAgentApplication.inspect());
  }

  /**
   * Shows the error as a notification; usable as the handler of a failed promise.
   */
  public <T> T reportError(Throwable error) {
    // Unwraps one level of cause, so the inner exception's message is shown when the failure
    // arrives wrapped, as in a failed CompletableFuture stage. An error without a cause shows its
    // own message.
    Throwable cause = error.getCause() != null ? error.getCause() : error;
    getCloudNotifier().showMessage(cause.getMessage(), MessageType.ERROR);
    // Returning null of any type T lets this method be used as the function passed to
    // exceptionally for a promise of any result type.
    return null;
  }

  public void showProcesses(Project project, Runnable onFinished) {
    new LoggingTask(this) {
      @Override
      protected void run(CloudAgentLoggingHandler loggingHandler) {
        String processesJson = myAgentApplication.computeProcessesJson();
        loggingHandler.getOrCreateLogListener(DockerAgentApplication.PROCESSES_LIST_LOG_NAME).lineLogged(processesJson);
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


  /**
   * The agent attaches in one way only, so this is the same as attach.
   */
  public void attachWebsocket(Project project, Runnable onFinished) {
    attach(project, onFinished);
  }

  public void exec(Project project, final String command, final String description, Runnable onFinished) {
    new LoggingTask(this) {
      @Override
      protected void run(CloudAgentLoggingHandler loggingHandler) {
        // The command line is split into an argument array by ParametersListUtil before it reaches
        // the agent.
        myAgentApplication.exec(loggingHandler, ParametersListUtil.parseToArray(command), description);
      }
    }.perform(project, onFinished);
  }


  public void deleteImage() {
    new StatusChangingTask() {
      protected void doAgentTask() {
        myAgentApplication.deleteImage();
      }
    }.run(DockerDeploymentStatus.DELETING, DockerDeploymentStatus.DELETED);
  }

  public void createContainer(final Consumer<String> containerIdConsumer) {
    // The outer task executor runs the work, and the agent call itself goes through the agent task
    // executor. The consumer gets the id only on success. A ServerRuntimeException becomes an
    // error notification and the consumer is not called; other exceptions are not caught here.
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

  @Override
  public boolean isUndeploySupported() {
    // Callers are expected to check this before calling undeploy, which always throws.
    return false;
  }

  @Override
  public void undeploy(@NotNull DeploymentRuntime.UndeploymentTaskCallback callback) {
    throw new UnsupportedOperationException();
  }

  @Override
  public @NotNull String getPresentableName() {
    return getApplicationName();
  }

  @Override
  public @NotNull CompletableFuture<Void> push(@NotNull Project project, @NotNull DockerRepositoryModel repositoryModel) {
    return pushImage(repositoryModel);
  }

  public CompletableFuture<Void> pushImage(DockerRepositoryModel repositoryModel) {
    final DockerAgentRepositoryConfig repositoryConfig = new DockerAgentRepositoryConfigImpl(repositoryModel);
    // The qualified tag is computed once and used in both the progress title and the success
    // message.
    final String qualifiedTag = repositoryConfig.getQualifiedTag();
    return new RegistryRuntimeTask() {
      @Override
      protected void doPerform(DockerAgentProgressCallback progressCallback) {
        myAgentApplication.pushImage(repositoryConfig, progressCallback);
      }
    }.perform(getTaskExecutor(), getAgentTaskExecutor(), "Pushing " + qualifiedTag, qualifiedTag + " pushed successfully");
  }

  /**
   * The promise completes only if the update succeeded; on failure an error notification is shown
   * and it completes exceptionally.
   */
  public CompletableFuture<ContainerUpdateResult> updateContainer(final DockerAgentContainerConfig config) {
    // The flag is raised before the call, so the next refresh reports a change even if the update
    // fails.
    myInternalStatusChange = true;
    CompletableFuture<ContainerUpdateResult> promise = TasksKt.makeAgentPromise(this, () -> myAgentApplication.updateContainer(config));
    // exceptionally returns a new stage that is discarded here. The original promise is returned,
    // so callers still see the failure, and the notification is shown in addition.
    promise.exceptionally(this::reportError);
    return promise;
  }

  public CompletableFuture<byte[]> captureExecOutput(String[] command, boolean includeErr) {
    // Calls the agent directly, without either task executor, so the work runs on the caller's
    // thread until the agent returns its future.
    return myAgentApplication.captureExecOutput(command, includeErr);
  }

  /**
   * Runs one agent call while the deployment model shows a transition status; the target status
   * follows when the call is over, and the next refresh reports the change. A failed call is shown
   * as an error notification.
   */
  private abstract class StatusChangingTask {

    public void run(final DockerDeploymentStatus transitionStatus,
                    final DockerDeploymentStatus targetStatus) {
      // Raised before the transition starts, so a refresh reports the change even when the status
      // it reads equals the previous one.
      myInternalStatusChange = true;
      // The agent call is wrapped as a value-returning callback that yields null, to fit
      // runStatusTransition.
      runStatusTransition(transitionStatus, targetStatus, () -> {
        doAgentTask();
        return null;
      }).exceptionally(DockerApplicationRuntime.this::reportError);
    }

    /**
     * Called inside the status transition; throwing here ends in reportError instead of the target
     * status.
     */
    protected abstract void doAgentTask();
  }
}
