/*
 * Wraps one Docker application (an image or a container deployment) reached through a Docker agent
 * and runs most agent calls through the owning runtime's executeAgentTask. Instances come from the
 * static create factories, which either wrap an existing application, create and deploy from a
 * deployment config, or first build an image from an archive. Container I/O reaches a shared
 * logging handler whose streams are set when a terminal is opened on it, so attaching must come
 * before reading stdout or stderr. Output collection hands both streams to consumers, waits for
 * the exit code, then joins the consumers, while cleanup methods log agent failures instead of
 * throwing.
 */
package com.intellij.docker.remote.run.runtime;

import com.github.dockerjava.api.command.BuildImageResultCallback;
import com.intellij.docker.DockerAgentPathMapperImpl;
import com.intellij.docker.agent.DockerAgent;
import com.intellij.docker.agent.DockerAgentApplication;
import com.intellij.docker.agent.DockerAgentDeployment;
import com.intellij.docker.agent.DockerAgentDeploymentConfig;
import com.intellij.docker.agent.DockerAgentPathMapper;
import com.intellij.docker.agent.settings.DockerAgentContainerInspection;
import com.intellij.docker.agent.settings.DockerSystemInfo;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.util.AbstractProgressIndicatorExBase;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.wm.ex.ProgressIndicatorEx;
import com.intellij.remoteServer.util.ServerRuntimeException;
import com.intellij.util.Function;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RemoteDockerApplicationRuntime {

  private static final Logger LOG = Logger.getInstance(RemoteDockerApplicationRuntime.class);

  private final RemoteDockerRuntime myRuntime;
  /**
   * One handler for the container's main terminal, shared by attach, createDeployment and
   * wait4AndGetOutput; exec uses its own handler so its streams never replace these.
   */
  private final @NotNull RemoteDockerCloudLoggingHandler myLoggingHandler;
  /**
   * Set either by the wrapping constructor or by create(config, project); the container and image
   * operations dereference it, so it must be set before they run.
   */
  private DockerAgentApplication myApplication;

  private RemoteDockerApplicationRuntime(RemoteDockerRuntime runtime, DockerAgentApplication application) {
    this(runtime);
    myApplication = application;
  }

  /**
   * Leaves myApplication null until create(config, project) assigns the new deployment.
   */
  private RemoteDockerApplicationRuntime(RemoteDockerRuntime runtime) {
    myRuntime = runtime;
    myLoggingHandler = new RemoteDockerCloudLoggingHandler();
  }

  public static RemoteDockerApplicationRuntime create(RemoteDockerRuntime runtime,
                                                      DockerAgentApplication application) {
    return new RemoteDockerApplicationRuntime(runtime, application);
  }

  /**
   * Creates and deploys right away; any agent failure propagates, and
   * createWithImageInitialization catches the not-found case to retry.
   */
  public static RemoteDockerApplicationRuntime create(RemoteDockerRuntime runtime,
                                                      DockerAgentDeploymentConfig config)
    throws ServerRuntimeException {
    RemoteDockerApplicationRuntime result = new RemoteDockerApplicationRuntime(runtime);
    result.create(config, runtime.getProject());
    return result;
  }

  /**
   * Builds the image from the config's context; the result wraps the built image.
   */
  public static RemoteDockerApplicationRuntime create(RemoteDockerRuntime runtime, DockerAgentBuildImageConfig config)
    throws ServerRuntimeException, IOException {
    // The archive stream has to stay open for the whole build, and awaitImageId blocks until it
    // ends; try-with-resources then closes the stream even when the build fails.
    try (InputStream archive = new FileInputStream(config.getArchive())) {
      runtime.executeAgentTask(() -> runtime.getAgent().getDockerClient().buildImageCmd(archive)
        .withTags(Set.of(config.getImageName())).withForcerm(config.isRemoveIntermediate())
        .exec(new BuildImageResultCallback()).awaitImageId());
    }
    // The image is looked up again by its tag name after the build, and a null lookup becomes a
    // ServerRuntimeException.
    DockerAgentApplication image = runtime.findImageByName(config.getImageName());
    if (image == null) throw new ServerRuntimeException("Can't find the built image " + config.getImageName());
    return create(runtime, image);
  }

  public void start() throws ServerRuntimeException {
    executeAgentTask(() -> {
      myApplication.startContainer();
      return null;
    });
  }

  public void attach() throws ServerRuntimeException {
    executeAgentTask(() -> {
      myApplication.attach(myLoggingHandler);
      return null;
    });
  }

  /**
   * Attaching first means the handler already holds the terminal streams when the container starts
   * running.
   */
  public void startAndAttach() throws ServerRuntimeException {
    attach();
    start();
  }

  /**
   * The command's output goes to a fresh handler, and the returned exit code is the fixed 0 from
   * consumeLogsToProcessOutput, not the command's own code.
   */
  public @NotNull ProcessOutput exec(@NotNull String[] command) throws IOException, ServerRuntimeException {
    RemoteDockerCloudLoggingHandler loggingHandler = new RemoteDockerCloudLoggingHandler();
    executeAgentTask(() -> {
      myApplication.exec(loggingHandler, command, null);
      return null;
    });
    final ProcessOutput output = consumeLogsToProcessOutput(loggingHandler);

    return output;
  }

  private DockerAgentDeployment create(DockerAgentDeploymentConfig config, Project project) throws ServerRuntimeException {
    // without a project, paths are passed through unchanged
    final DockerAgentPathMapper pathMapper = project == null
                                             ? new DockerAgentPathMapper() {
      @Override
      public String expandPath(String path) {
        return path;
      }

      @Override
      public String collapsePath(String path) {
        return path;
      }
    }
                                             : new DockerAgentPathMapperImpl(project);

    // The deployment gets the shared logging handler and the chosen path mapper; myApplication is
    // set before deploy() runs, so it refers to the deployment even if deploy() throws.
    final DockerAgentDeployment deployment = executeAgentTask(() -> getAgent().createDeployment(config, myLoggingHandler, pathMapper));
    myApplication = deployment;
    executeAgentTask(() -> {
      deployment.deploy();
      return null;
    });
    return deployment;
  }

  /**
   * The finally block removes the container and its volumes whether the run succeeds, fails or is
   * cancelled; removal errors are only logged, so they never replace the original exception.
   */
  public ProcessOutput startAndGetOutput()
    throws ServerRuntimeException, IOException {
    try {
      startAndAttach();
      return wait4AndGetOutput();
    }
    finally {
      removeContainerWithVolumes();
    }
  }

  /**
   * Like the other remove methods, this catches ServerRuntimeException and logs it at info, so it
   * can be called from finally blocks without throwing a second exception.
   */
  public void removeContainer() {
    try {
      executeAgentTask(() -> {
        myApplication.deleteContainer();
        return null;
      });
    }
    catch (ServerRuntimeException e) {
      LOG.info(e.getMessage());
    }
  }

  public void removeImage() {
    try {
      executeAgentTask(() -> {
        myApplication.deleteImage();
        return null;
      });
    }
    catch (ServerRuntimeException e) {
      LOG.info(e.getMessage());
    }
  }

  public void removeContainerWithVolumes() {
    try {
      executeAgentTask(() -> {
        myApplication.deleteContainerWithVolumes();
        return null;
      });
    }
    catch (ServerRuntimeException e) {
      LOG.info(e.getMessage());
    }
  }

  /**
   * Used only by the cancellation hook in wait4AndGetOutput; the stop's messages go to the info
   * log.
   */
  private void stopContainerImmediate() {
    try {
      executeAgentTask(() -> {
        myApplication.stopContainerImmediate(LOG::info);
        return null;
      });
    }
    catch (ServerRuntimeException e) {
      LOG.info(e.getMessage());
    }
  }

  /**
   * Every agent task goes through the runtime, so it shares that runtime's agent and its error
   * wrapping.
   */
  public <T> T executeAgentTask(Computable<T> computable) throws ServerRuntimeException {
    return myRuntime.executeAgentTask(computable);
  }

  /**
   * Null until a terminal has been created on the shared handler, for example by attach.
   */
  public InputStream getStdout() {
    return myLoggingHandler.getTerminalOutput();
  }

  public InputStream getStderr() {
    return myLoggingHandler.getStderr();
  }

  public OutputStream getStdin() {
    return myLoggingHandler.getTerminalInput();
  }

  /**
   * Blocks until the shared terminal's listener is closed.
   */
  public void wait4terminal() {
    myLoggingHandler.wait4();
  }


  //returns code of ended process
  public int wait4Exit() throws ServerRuntimeException {
    // Blocks in the agent until the container's process ends.
    return executeAgentTask(() -> myApplication.waitForExit());
  }

  public ProcessOutput wait4AndGetOutput() throws IOException, ServerRuntimeException {
    ProcessOutput result = new ProcessOutput();

    // The indicator can be null outside a progress context; then the instanceof check fails and no
    // cancel hook is installed.
    ProgressIndicator indicator = ProgressManager.getInstance().getProgressIndicator();
    // Both consumers start before the wait for exit, so neither stream is read only after the
    // process has ended.
    InputStreamConsumer stdoutConsumer = InputStreamConsumer.consume(myLoggingHandler.getTerminalOutput(), indicator);
    InputStreamConsumer stderrConsumer = InputStreamConsumer.consume(myLoggingHandler.getStderr(), indicator);
    //stop the container when the progress is cancelled


    if (indicator instanceof ProgressIndicatorEx) {
      ((ProgressIndicatorEx)indicator).addStateDelegate(new AbstractProgressIndicatorExBase() {
        @Override
        public void cancel() {
          // The stop runs on a pooled thread, so the thread that cancels never blocks on the agent
          // call.
          ApplicationManager.getApplication().executeOnPooledThread(() -> {
            RemoteDockerApplicationRuntime.this.stopContainerImmediate();
          });
        }
      });
    }

    // The exit code is read first, and only then are the finished stream contents joined into the
    // result.
    int exitCode = wait4Exit();
    result.setExitCode(exitCode);
    result.appendStdout(stdoutConsumer.wait4Result());
    result.appendStderr(stderrConsumer.wait4Result());
    return result;
  }

  @NotNull
  private static ProcessOutput consumeLogsToProcessOutput(@NotNull RemoteDockerCloudLoggingHandler loggingHandler) throws IOException {
    ProcessOutput result = new ProcessOutput();
    ProgressIndicator indicator = ProgressManager.getInstance().getProgressIndicator();
    InputStreamConsumer stdoutConsumer = InputStreamConsumer.consume(loggingHandler.getTerminalOutput(), indicator);
    InputStreamConsumer stderrConsumer = InputStreamConsumer.consume(loggingHandler.getStderr(), indicator);

    // No process is waited on here, so the exit code is always 0.
    int exitCode = 0;
    result.setExitCode(exitCode);
    result.appendStdout(stdoutConsumer.wait4Result());
    result.appendStderr(stderrConsumer.wait4Result());

    return result;
  }

  public DockerAgentContainerInspection inspect() throws ServerRuntimeException {
    return executeAgentTask(() -> myApplication.inspect());
  }

  public DockerSystemInfo getSystemInfo() throws ServerRuntimeException {
    return executeAgentTask(() -> myApplication.getSystemInfo());
  }

  public RemoteDockerRuntime getDockerRuntime() {
    return myRuntime;
  }

  public DockerAgent getAgent() {
    return myRuntime.getAgent();
  }

  public DockerAgentApplication getAgentApplication() {
    return myApplication;
  }

  /**
   * The container and its volumes are removed even if the download throws.
   */
  public void downloadDirectoryAndRemove(String sourceDirPath,
                                         File targetDir,
                                         Map<String, String> remoteToLocalPathName,
                                         String machineName) throws IOException, ServerRuntimeException {
    try {
      downloadDirectory(sourceDirPath, targetDir, remoteToLocalPathName, machineName);
    }
    finally {
      removeContainerWithVolumes();
    }
  }

  public void downloadDirectory(@NotNull String resourcePath,
                                @NotNull File targetFile,
                                @Nullable Map<String, String> remoteToLocalPathName,
                                @Nullable String machineName) throws IOException, ServerRuntimeException {

    // Uses the runtime's agent executor directly rather than executeAgentTask.
    RemoteDockerRuntimeUtil
      .download(myApplication, myRuntime.getAgentExecutor(), resourcePath, targetFile, remoteToLocalPathName, machineName);
  }

  public static void extractTar(@NotNull File tarFile,
                                @NotNull String resourcePath,
                                @NotNull File targetFile,
                                @Nullable Function<String, String> remoteToLocalMapping) throws IOException {

    RemoteDockerRuntimeUtil.extractTar(tarFile, resourcePath, targetFile, remoteToLocalMapping);
  }

  static void extractTar(@NotNull InputStream inputStream,
                         @NotNull String resourcePath,
                         @NotNull File targetFile,
                         @Nullable Map<String, String> remoteToLocalPathName) throws IOException {

    RemoteDockerRuntimeUtil.extractTar(inputStream, resourcePath, targetFile, remoteToLocalPathName);
  }

  static @NotNull String replacePathPrefix(@NotNull String path, @NotNull String newPrefix) {
    return RemoteDockerRuntimeUtil.replacePathPrefix(path, newPrefix);
  }

  public String getContainerId() {
    return getAgentApplication().getContainerId();
  }

  /**
   * Callback that prepares a missing image before the one retry in createWithImageInitialization.
   */
  public interface ImageInitializer {
    void init() throws IOException, ServerRuntimeException;
  }

  public static RemoteDockerApplicationRuntime createWithImageInitialization(RemoteDockerRuntime dockerRuntime,
                                                                             DockerAgentDeploymentConfig config,
                                                                             ImageInitializer imageInitializer)
    throws ServerRuntimeException, IOException {
    // Only one retry is made: if the second create fails as well, its exception propagates to the
    // caller.
    try {
      return create(dockerRuntime, config);
    }
    catch (WrappedNotFoundException e) {
      // The tag and exception are passed as extra arguments to the debug logger.
      LOG.debug("Image {", config.getImageTag(), "} has not been found", e);
      imageInitializer.init();
      return create(dockerRuntime, config);
    }
  }

  public static RemoteDockerApplicationRuntime createWithPullImage(RemoteDockerRuntime dockerRuntime,
                                                                   DockerAgentDeploymentConfig config)
    throws IOException, ServerRuntimeException {
    // The initializer pulls the config's image tag, then the deployment is created again.
    return createWithImageInitialization(dockerRuntime, config, () -> dockerRuntime.pullImage(config.getImageTag()));
  }
}
