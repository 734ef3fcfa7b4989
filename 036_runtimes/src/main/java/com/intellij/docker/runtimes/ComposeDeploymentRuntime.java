/*
 * Runs one combined docker compose deployment that later deployment tasks can be folded into. The
 * constructor and appendDeploymentTask each record the latest task's compose files, project name,
 * env file, services and down options in a NextDeployInfo. Environment variables from every task
 * build up in one map, where a later task overwrites an earlier key. deploy reports a deploying
 * runtime to the callback, then doDeploy builds either a restart command or an up command and runs
 * it with the merged environment. On success the deploy pipe becomes the attached pipe; on failure
 * it is closed. Undeploy goes through downCommand, which also reads the most recently recorded
 * task.
 */
package com.intellij.docker.runtimes;

import com.google.common.base.Strings;
import com.intellij.docker.DockerComposeDownOptions;
import com.intellij.docker.DockerComposeRemoveImagesOnDown;
import com.intellij.docker.DockerDeploymentConfiguration;
import com.intellij.docker.agent.terminal.pipe.DockerTerminalPipe;
import com.intellij.docker.compose.cli.AbstractDockerComposeCmdCliBuilder;
import com.intellij.docker.compose.cli.DockerComposeCliUtil;
import com.intellij.docker.compose.cli.DockerComposeDownCliBuilder;
import com.intellij.docker.debug.DebugDeploymentTransformer;
import com.intellij.docker.debug.DockerDebugConnector;
import com.intellij.docker.remote.run.runtime.RemoteDockerRuntime;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remoteServer.impl.runtime.deployment.DeploymentTaskImpl;
import com.intellij.remoteServer.runtime.deployment.DeploymentTask;
import com.intellij.remoteServer.runtime.deployment.ServerRuntimeInstance;
import com.intellij.remoteServer.runtime.deployment.debug.DebugConnector;
import com.intellij.remoteServer.util.ServerRuntimeException;
import com.intellij.util.ArrayUtilRt;
import com.intellij.util.containers.ContainerUtil;

import java.io.File;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A runtime representing a combined deployment of {@code docker compose up} deployments.
 * Does not know anything about contained deployments, their names, their count, etc.
 * Holds environment variables of all deployments merged together.
 * Executes {@code docker compose up} with the latest set of compose files.
 *
 * @see DeploymentTask
 */
public class ComposeDeploymentRuntime extends ComposeApplicationRuntime {
  private static final Logger LOG = Logger.getInstance(ComposeDeploymentRuntime.class);
  // field modification is a part of `ComposeDeploymentRuntime::appendDeploymentTask` logic
  private @NotNull NextDeployInfo myNextDeployInfo;
  /**
   * Insertion-ordered union of the env vars of every task seen so far. Only putAll writes to it,
   * so keys are never removed, and a later task replaces an earlier task's value for the same
   * name.
   */
  private final @NotNull Map<String, String> myMergedEnvironment = new LinkedHashMap<>();
  private final @NotNull Project myProject;
  private final @NotNull DockerRuntimesCache myRuntimesCache;
  /**
   * Computed once from the first task's compose files. appendDeploymentTask only logs when a later
   * task resolves to another folder and keeps this value, so commands still run from here.
   */
  private final @NotNull File myWorkingDirectory;
  /**
   * Pipe of the last successful deploy, or null before one. attachPipe closes the old pipe
   * whenever it replaces it.
   */
  private DockerTerminalPipe.@Nullable WithTty myPipe;

  public ComposeDeploymentRuntime(@NotNull DockerRuntimesCache runtimesCache, @NotNull DeploymentTask<DockerDeploymentConfiguration> task)
    throws ServerRuntimeException {
    // Compose files are resolved first because the working directory and the fallback project name
    // are both derived from them.
    this(runtimesCache, task, getComposeFiles(task));
  }

  private ComposeDeploymentRuntime(@NotNull DockerRuntimesCache runtimesCache, @NotNull DeploymentTask<DockerDeploymentConfiguration> task,
                                   @NotNull List<File> composeFiles) throws ServerRuntimeException {
    this(runtimesCache, task, composeFiles, task.getConfiguration().getComposeProjectName(), computeWorkingDir(composeFiles));
  }

  private ComposeDeploymentRuntime(@NotNull DockerRuntimesCache runtimesCache, @NotNull DeploymentTask<DockerDeploymentConfiguration> task,
                                   @NotNull List<File> composeFiles, @Nullable String projectName, @NotNull File workingDirectory) {
    // A null or empty configured project name falls back to the cleaned working directory name.
    // For example, a folder "My App.v2" gives "myappv2".
    super(runtimesCache.getRuntimeContext(),
          Strings.isNullOrEmpty(projectName) ? computeErasedProjectName(workingDirectory.getName()) : projectName);
    myProject = task.getProject();
    myRuntimesCache = runtimesCache;
    myWorkingDirectory = workingDirectory;
    myNextDeployInfo = new NextDeployInfo(task.getConfiguration(), composeFiles);
    myMergedEnvironment.putAll(getTaskEnvironment(task));
    //TODO apply all deployments
  }

  /**
   * Updates the runtime with the compose files and compose project name of another deployment task,
   * and merges its env vars into the already collected ones.
   * @param newDeploymentTask the new deployment task
   */
  void appendDeploymentTask(@NotNull DeploymentTask<DockerDeploymentConfiguration> newDeploymentTask) throws ServerRuntimeException {
    final List<File> newComposeFiles = getComposeFiles(myProject, newDeploymentTask.getConfiguration(),
                                                       getDockerDebugTransformer(newDeploymentTask));
    final File newWorkingDirectory = computeWorkingDir(newComposeFiles);
    if (!FileUtil.filesEqual(newWorkingDirectory, myWorkingDirectory)) {
      LOG.debug("Merging compose deployments from different folders: " +
                "current work-dir: " + myWorkingDirectory +
                ", requested: " + newWorkingDirectory);
    }
    // The previous task's compose files, project name, services and down options are dropped here,
    // not merged. Only the environment below accumulates across tasks.
    myNextDeployInfo = new NextDeployInfo(newDeploymentTask.getConfiguration(), newComposeFiles);
    myMergedEnvironment.putAll(getTaskEnvironment(newDeploymentTask));
  }

  private static @Nullable DebugDeploymentTransformer<?> getDockerDebugTransformer(@NotNull DeploymentTask<DockerDeploymentConfiguration> newDeploymentTask) {
    // Only a DeploymentTaskImpl exposes a debug connector, and only a DockerDebugConnector
    // supplies a transformer. Every other task gets its compose files unpatched.
    if (!(newDeploymentTask instanceof DeploymentTaskImpl)) return null;

    DebugConnector<?, ?> debugConnector = ((DeploymentTaskImpl<DockerDeploymentConfiguration>)newDeploymentTask).getDebugConnector();
    return debugConnector instanceof DockerDebugConnector ?
           ((DockerDebugConnector)debugConnector).getDeploymentTransformer(newDeploymentTask) : null;
  }

  public static @NotNull String computeErasedProjectName(@NotNull String name) {
    // Every run of characters outside the class is removed, then the rest is lower-cased. For
    // example, "Web App!" gives "webapp", and a name made only of removed characters gives an
    // empty string.
    return StringUtil.toLowerCase(name.replaceAll("[^a-zA-Z0-9-_]+", ""));
  }

  @Override
  public @NotNull RemoteDockerRuntime getRuntimeHelper() throws ServerRuntimeException {
    RemoteDockerRuntime result = RemoteDockerRuntime.create(getContext().getServerConfiguration(), myProject);
    assert result != null;
    return result;
  }

  /**
   * Attaches a pipe as a deployment pipe, closing the previously attached one.
   */
  @Override
  public void attachPipe(@NotNull DockerTerminalPipe.WithTty pipe) {
    // Closing before replacing keeps at most one attached pipe open, because the replaced pipe is
    // not reachable from this runtime afterwards.
    if (myPipe != null) {
      myPipe.close();
    }
    myPipe = pipe;
  }

  @Override
  public DockerTerminalPipe.@Nullable WithTty getPipe() {
    return myPipe;
  }

  @Override
  protected @Nullable String getWorkDirectory() {
    return myWorkingDirectory.getPath();
  }

  public void deploy(ServerRuntimeInstance.@NotNull DeploymentOperationCallback callback, @NotNull Boolean enableBuildKit) {
    // A fresh pipe is made for each deploy call, so a failed attempt never disturbs the pipe
    // attached by an earlier success.
    DockerTerminalPipe.WithTty deployPipe = new DockerTerminalPipe.WithTty("ComposeDeploymentRuntime.deployPipe",
                                                                           DeploymentsKt.wrapIdeaLogger(LOG))
      .setUseBufferedWriter(true)
      .setShowCursor(false);
    // started is reported before any command runs, so the deploying runtime's stopDeploy can
    // cancel the compose process while it is still running.
    callback.started(new DockerDeployingDeploymentRuntime(getApplicationName(), getContext()) {
      @Override
      public @NotNull DockerTerminalPipe getDeployLogPipe() {
        return deployPipe;
      }

      @Override
      public void stopDeploy() {
        ComposeDeploymentRuntime.this.cancelCurrentProcess();
      }
    });
    CompletableFuture<?> promise;
    try {
      // doDeploy can throw before any process starts, for example from getRuntimeHelper. That case
      // is reported at once and the pipe is closed, with nothing attached.
      promise = doDeploy(enableBuildKit, deployPipe);
    }
    catch (ServerRuntimeException e) {
      callback.errorOccurred(e.getMessage(), new DockerFailedDeploymentRuntime(getApplicationName(), getContext()) {
        @Override
        public @NotNull String getErrorMessage() {
          return e.getMessage();
        }
      });
      deployPipe.close();
      return;
    }
    promise.thenRun(() -> {
      // The pipe is attached only on success; on failure it is closed.
      attachPipe(deployPipe);
      callback.succeeded(this);
    }).exceptionally((throwable) -> {
      callback.errorOccurred(throwable.getMessage(), new DockerFailedDeploymentRuntime(getApplicationName(), getContext()) {
        @Override
        public @NotNull String getErrorMessage() {
          return throwable.getMessage();
        }
      });
      deployPipe.close();
      return null;
    });
  }

  private static @NotNull List<File> getComposeFiles(@NotNull DeploymentTask<DockerDeploymentConfiguration> deploymentTask) {
    return getComposeFiles(deploymentTask.getProject(), deploymentTask.getConfiguration(), getDockerDebugTransformer(deploymentTask));
  }

  private static @NotNull List<File> getComposeFiles(@NotNull Project project,
                                                     @NotNull DockerDeploymentConfiguration configuration,
                                                     DebugDeploymentTransformer<?> debugDeploymentTransformer) {
    // The primary file comes first, then the secondary files in their configured order, which is
    // the order passed to compose. Null paths and paths that resolve to no file are skipped.
    List<String> paths = new LinkedList<>();
    paths.add(configuration.getSourceFilePath());
    paths.addAll(configuration.getSecondarySourceFiles());
    List<File> composeFiles = paths.stream()
      .filter(Objects::nonNull)
      .map(path -> DockerDeploymentConfiguration.ProjectAwareHelper.getSourceFile(project, path)).filter(Objects::nonNull)
      .collect(Collectors.toList());
    // In a debug run the transformer may return a patched list in place of the resolved files.
    return debugDeploymentTransformer != null
           ? debugDeploymentTransformer.patchComposeFiles(composeFiles)
           : composeFiles;
  }

  private CompletableFuture<?> doDeploy(@NotNull Boolean enableBuildKit,
                                        DockerTerminalPipe.WithTty deployPipe) throws ServerRuntimeException {
    AbstractDockerComposeCmdCliBuilder<?> cliBuilder;
    // A single service that is already deployed is restarted rather than brought up again. Any
    // other case runs up with options taken from the deployment configuration.
    if (shouldRestartOnDeploy()) {
      cliBuilder = DockerComposeCliUtil.buildRestartCommand(getRuntimeHelper())
        .withServices(myNextDeployInfo.myServices);
    }
    else {
      cliBuilder = DockerComposeCliUtil.buildUpCommand(getRuntimeHelper())
        .from(myNextDeployInfo.myDeployment);
    }
    // These settings apply to both command kinds, using the most recently recorded task.
    cliBuilder.withFiles(myNextDeployInfo.myComposeFiles);
    cliBuilder.withProjectName(myNextDeployInfo.myComposeProject);
    cliBuilder.withEnvFile(myNextDeployInfo.myEnvFile);
    // Both variables are set so that BuildKit is enabled for compose builds as well as for the
    // plain docker CLI builds.
    if (enableBuildKit) {
      cliBuilder.withEnvironment("COMPOSE_DOCKER_CLI_BUILD", "1");
      cliBuilder.withEnvironment("DOCKER_BUILDKIT", "1");
    }

    // The merged environment from all tasks is passed to the process, not only the latest task's
    // variables.
    return executeCli(cliBuilder, deployPipe, myMergedEnvironment);
  }

  @Override
  public @NotNull String getComposeProjectName() {
    // The latest task's explicit project name wins. Without one, the name given to the superclass
    // constructor is used.
    return Strings.isNullOrEmpty(myNextDeployInfo.myComposeProject) ? super.getComposeProjectName() : myNextDeployInfo.myComposeProject;
  }

  private boolean shouldRestartOnDeploy() {
    final String[] services = myNextDeployInfo.myServices;
    // Zero services or several services always go through up. For example, services ["web"] with
    // status DEPLOYED leads to restart, while ["web","db"] does not.
    if (services.length != 1) return false;

    DockerRuntimesManagerService.DockerRuntimesManager manager = DockerRuntimesManagerService.getInstance().getActiveManager();
    // With no active manager the status is unknown, so up is chosen.
    if (manager == null) {
      return false;
    }
    return
      manager.findComposeServiceStatus(getComposeProjectName(), services[0]) == DockerRuntimesManagerService.ComposeServiceStatus.DEPLOYED;
  }

  @Override
  protected void doAfterUndeploy() {
    // Lets the cache drop this runtime once it has been undeployed.
    myRuntimesCache.composeApplicationUndeployed(this);
  }

  @Override
  protected @NotNull DockerComposeDownCliBuilder downCommand() throws ServerRuntimeException {
    // The compose files, down options and env file come from the most recently appended task, not
    // from the first one.
    DockerComposeDownCliBuilder builder = super.downCommand()
      .withFiles(myNextDeployInfo.myComposeFiles)
      .withEnvFile(myNextDeployInfo.myEnvFile)
      .withRemoveVolumes(myNextDeployInfo != null && myNextDeployInfo.shouldRemoveVolumes())
      .withRemoveOrphans(myNextDeployInfo != null && myNextDeployInfo.shouldRemoveOrphans())
      .withRemoveImages(myNextDeployInfo != null
                        ? myNextDeployInfo.shouldRemoveImages()
                        : DockerComposeDownCliBuilder.ImageKind.none);
    return builder;
  }

  @Override
  public String toString() {
    // Produces text such as "@1b6d3586 id: myapp, [APP][++]", with the identity hash in hex.
    String result = "@" + Integer.toHexString(hashCode());
    result += " id: " + getApplicationName();
    return result + ", [APP][++]";
  }

  /**
   * Immutable snapshot of one task's settings. The outer class replaces the whole object on each
   * append rather than mutating it.
   */
  private static class NextDeployInfo {
    private final @NotNull DockerComposeDownOptions myDownOptions;
    private final @NotNull List<Path> myComposeFiles;
    private final @Nullable String myComposeProject;
    private final @Nullable String myEnvFile;
    private final @NotNull DockerDeploymentConfiguration myDeployment;
    private final String[] myServices;

    NextDeployInfo(@NotNull DockerDeploymentConfiguration deployment,
                   @NotNull List<File> composeFiles) {
      // Copied into an array once, so shouldRestartOnDeploy works on a fixed list of service
      // names.
      myServices = ArrayUtilRt.toStringArray(deployment.getServices());
      myDeployment = deployment;
      // The down options are copied at construction, so later edits to the configuration do not
      // change how this deployment is torn down.
      myDownOptions = deployment.copyComposeDownOptions();
      myEnvFile = deployment.getEnvFilePath();
      // Stored as Path values because the compose CLI builders take paths.
      myComposeFiles = ContainerUtil.map(composeFiles, File::toPath);
      myComposeProject = deployment.getComposeProjectName();
    }

    DockerComposeRemoveImagesOnDown getRemoveImagesPolicy() {
      return myDownOptions.getRemoveImagesOnComposeDown();
    }

    DockerComposeDownCliBuilder.ImageKind shouldRemoveImages() {
      // ALL and LOCAL map to their image kinds. Every other policy maps to none, so no images are
      // removed.
      return switch (getRemoveImagesPolicy()) {
        case ALL -> DockerComposeDownCliBuilder.ImageKind.all;
        case LOCAL -> DockerComposeDownCliBuilder.ImageKind.local;
        default -> DockerComposeDownCliBuilder.ImageKind.none;
      };
    }

    boolean shouldRemoveOrphans() {
      return myDownOptions.getRemoveOrphansOnComposeDown();
    }

    boolean shouldRemoveVolumes() {
      return myDownOptions.isRemoveVolumesOnComposeDown();
    }
  }

  /**
   * Called once per task. Its result is poured into myMergedEnvironment, where it overrides values
   * from earlier tasks.
   */
  private static @NotNull Map<String, String> getTaskEnvironment(@NotNull DeploymentTask<DockerDeploymentConfiguration> task) {
    // Entries with blank names are dropped, names and values are trimmed, and a missing value counts
    // as empty. When two entries
    // trim to the same name, the later one wins, so " A" and "A" collapse into one key.
    return task.getConfiguration().getEnvVars().stream()
      .filter(e -> !StringUtil.isEmptyOrSpaces(e.getName()))
      .collect(Collectors.toMap(
        e -> StringUtil.trim(e.getName()),
        e -> Strings.nullToEmpty(StringUtil.trim(e.getValue())),
        (v1, v2) -> v2
      ));
  }
}
