/*
 * Exposes one Docker container, and the image it was made from, as an agent application by turning
 * each operation into a Docker API call through a shared context. The context supplies the client,
 * the extended client, the object mapper, the error handler, the logger, the log manager and the
 * connection state. Most calls run inside an ApiTaskBase subclass whose perform is given the error
 * handler. The container id is mutable state: most calls act on it, and updateContainer replaces
 * it with the id of the recreated container. Log, attach and exec build pipe objects that bridge
 * docker-java stream callbacks to piped streams, and register them with the log manager under a
 * key of id, pipe kind and project hash.
 */
package com.intellij.docker.agent;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.dockerjava.api.DockerClient;
import com.github.dockerjava.api.command.AttachContainerCmd;
import com.github.dockerjava.api.command.CreateContainerCmd;
import com.github.dockerjava.api.command.CreateContainerResponse;
import com.github.dockerjava.api.command.ExecCreateCmd;
import com.github.dockerjava.api.command.ExecStartCmd;
import com.github.dockerjava.api.command.InspectContainerResponse;
import com.github.dockerjava.api.command.InspectImageResponse;
import com.github.dockerjava.api.command.LogContainerCmd;
import com.github.dockerjava.api.command.PushImageCmd;
import com.github.dockerjava.api.command.StartContainerCmd;
import com.github.dockerjava.api.command.TagImageCmd;
import com.github.dockerjava.api.command.TopContainerResponse;
import com.github.dockerjava.api.exception.DockerException;
import com.github.dockerjava.api.exception.NotFoundException;
import com.github.dockerjava.api.exception.NotModifiedException;
import com.github.dockerjava.api.model.Bind;
import com.github.dockerjava.api.model.Container;
import com.github.dockerjava.api.model.ExposedPort;
import com.github.dockerjava.api.model.Frame;
import com.github.dockerjava.api.model.HostConfig;
import com.github.dockerjava.api.model.Ports;
import com.github.dockerjava.api.model.StreamType;
import com.github.dockerjava.core.command.AttachContainerResultCallback;
import com.github.dockerjava.core.command.ExecStartResultCallback;
import com.github.dockerjava.core.command.WaitContainerResultCallback;
import com.intellij.docker.agent.settings.DockerAgentContainerConfig;
import com.intellij.docker.agent.settings.DockerAgentContainerInspection;
import com.intellij.docker.agent.settings.DockerSystemInfo;
import com.intellij.docker.agent.tty.ResizeDockerCmd;
import com.intellij.remoteServer.agent.util.CloudAgentErrorHandler;
import com.intellij.remoteServer.agent.util.CloudAgentLogger;
import com.intellij.remoteServer.agent.util.CloudAgentLoggingHandler;
import com.intellij.remoteServer.agent.util.log.LogPipe;
import com.intellij.remoteServer.agent.util.log.TerminalListener;
import com.intellij.remoteServer.agent.util.log.TerminalPipe;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class DockerAgentApplicationBase implements DockerAgentApplication {
  /**
   * Static debug logger shared by the nested pipe classes; it is looked up by a category string
   * rather than by this class.
   */
  static final Logger LOG = Logger.getLogger("#com.intellij.docker.DockerServerRuntimeInstance");
  private final DockerAgentContext myContext;

  /**
   * Target of the start, stop, kill, remove, inspect, top, copy, wait and exec calls.
   * computeInspectJson treats null as "no container" and falls back to the image.
   */
  private String myContainerId;
  private Map<String, String> myContainerLabels;

  public DockerAgentApplicationBase(DockerAgentContext context) {myContext = context;}

  protected final DockerClient getClient() { return myContext.getClient(); }

  protected final ObjectMapper getObjectMapper() { return myContext.getObjectMapper(); }

  protected final CloudAgentErrorHandler getErrorHandler() { return myContext.getErrorHandler(); }

  protected final CloudAgentLogger getLogger() { return myContext.getLogger(); }

  protected final DockerAgent getAgent() { return myContext.getAgent(); }

  @Override
  public String getContainerId() {
    return myContainerId;
  }

  protected void setContainerId(String containerId) {
    myContainerId = containerId;
  }

  public final @Nullable Map<String, String> getContainerLabels() {
    return myContainerLabels;
  }

  protected void setContainerLabels(@Nullable Map<String, String> containerLabels) {
    // Stores a copy, so later changes to the caller's map are not seen here; null stays null.
    myContainerLabels = containerLabels == null ? null : new HashMap<>(containerLabels);
  }

  /**
   * The start runs before this returns, so the returned future is already complete by then.
   */
  @SuppressWarnings("Convert2Lambda")
  public CompletableFuture<Void> startContainer() {
    new StateChangeTaskBase(getErrorHandler()) {
      @Override
      protected void doPerformStateChange() throws IOException, ApiTaskException {
        getClient().startContainerCmd(getContainerId()).exec();
      }
    }.perform();
    return CompletableFuture.completedFuture(null);
  }

  public void stopContainer() {
    stopContainerImmediate(getErrorHandler());
  }

  /**
   * Takes an explicit error handler so that callers, such as an exec process's cancel, can choose
   * where failures go.
   */
  public void stopContainerImmediate(CloudAgentErrorHandler errorHandler) {
    new StateChangeTaskBase(errorHandler) {
      @Override
      protected void doPerformStateChange() throws IOException, ApiTaskException {
        getClient().stopContainerCmd(getContainerId()).exec();
      }
    }.perform();
  }

  /**
   * Unlike stop, the kill body declares no checked exceptions.
   */
  public void killContainer(CloudAgentErrorHandler errorHandler) {
    new StateChangeTaskBase(errorHandler) {
      @Override
      protected void doPerformStateChange() {
        getClient().killContainerCmd(getContainerId()).exec();
      }
    }.perform();
  }

  @SuppressWarnings("Convert2Lambda")
  public void deleteContainer() {
    new ApiTaskBase<Void>(getErrorHandler()) {
      @Override
      protected Void doPerform() throws IOException, ApiTaskException {
        // Force removes the container even while it is running.
        getClient().removeContainerCmd(getContainerId()).withForce(true).exec();
        return null;
      }
    }.perform();
  }

  @SuppressWarnings("Convert2Lambda")
  public void deleteContainerWithVolumes() {
    new ApiTaskBase<Void>(getErrorHandler()) {
      @Override
      protected Void doPerform() throws IOException, ApiTaskException {
        // Also removes the volumes attached to the container.
        getClient().removeContainerCmd(getContainerId()).withForce(true).withRemoveVolumes(true).exec();
        return null;
      }
    }.perform();
  }

  public void deleteImage() {
    new ApiTaskBase<Void>(getErrorHandler()) {
      @Override
      protected Void doPerform() throws IOException, ApiTaskException {
        getClient().removeImageCmd(getImageId()).withForce(true).exec();
        return null;
      }
    }.perform();
  }

  /**
   * Creates a container from the image with default settings and starts it right away. The new id
   * is returned but not stored in the container id field.
   */
  public String createContainer() {
    return new ApiTaskBase<String>(getErrorHandler()) {
      @Override
      protected String doPerform() throws IOException, ApiTaskException {
        CreateContainerCmd createContainerCmd = getClient().createContainerCmd(getImageId());
        CreateContainerResponse createContainerResponse = createContainerCmd.exec();
        String containerId = createContainerResponse.getId();

        StartContainerCmd startContainerCmd = getClient().startContainerCmd(containerId);
        startContainerCmd.exec();

        return containerId;
      }
    }.perform();
  }

  public String getWebUrl() {
    throw new UnsupportedOperationException();
  }

  @SuppressWarnings("Convert2Lambda")
  public void showLog(CloudAgentLoggingHandler loggingHandler) {

    // Result is null; the work is only starting the log pipe.
    new ApiTaskBase<Object>(getErrorHandler()) {
      @Override
      protected Object doPerform() throws IOException, ApiTaskException {
        doShowLog(getContainerId(), loggingHandler);
        return null;
      }
    }.perform();
  }

  @SuppressWarnings("NestedTryStatement")
  protected final void doShowLog(String containerId, CloudAgentLoggingHandler loggingHandler) throws IOException, ApiTaskException {
    // When the agent is not connected, no pipe is made and nothing is reported.
    if (!myContext.getAgent().isConnected()) {
      return;
    }

    DockerLogPipe logPipe = new DockerLogPipe(myContext, containerId, loggingHandler);
    // The key holds the container id, the LOG kind and the handler's project hash, so each project
    // gets its own log pipe for the same container.
    myContext.getLogManager().startListeningPipe(
      new DockerAgentLogManager.PipeKey(containerId, DockerAgentLogManager.PipeKind.LOG, loggingHandler.getProjectHash()), logPipe
    );
  }

  public @Nullable DockerSystemInfo getSystemInfo() {
    // Without an image id, null is returned and no API call is made.
    if (getImageId() == null) {
      return null;
    }

    return new ApiTaskBase<DockerSystemInfo>(getErrorHandler()) {
      @Override
      protected DockerSystemInfo doPerform() throws IOException, ApiTaskException, InterruptedException {
        InspectImageResponse inspect = getClient().inspectImageCmd(getImageId()).exec();
        // Only the OS, OS version and architecture are kept from the image inspection.
        return new DockerSystemInfo.Impl(inspect.getOs(), inspect.getOsVersion(), inspect.getArch());
      }
    }.perform();
  }

  @SuppressWarnings("Convert2Lambda")
  public String computeInspectJson() {
    return new ApiTaskBase<String>(getErrorHandler()) {
      @Override
      protected String doPerform() throws IOException, ApiTaskException {
        Object response;
        // The container takes precedence: the image is inspected only when no container id is set.
        if (getContainerId() != null) {
          response = getClient().inspectContainerCmd(getContainerId()).exec();
        }
        else if (getImageId() != null) {
          response = getClient().inspectImageCmd(getImageId()).exec();
        }
        else {
          // With neither id set, the task fails with an ApiTaskException wrapping an
          // IllegalStateException.
          throw new ApiTaskException(new IllegalStateException("Can't inspect, neither image nor container"));
        }

        ObjectMapper objectMapper = getObjectMapper();
        // Through a tree: docker-java writes the raw values it read after the fields, so each key would come twice.
        String responseJson = objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(objectMapper.valueToTree(response));
        assert responseJson != null;
        return responseJson;
      }
    }.perform();
  }

  public DockerAgentContainerInspection inspect() {
    return new ApiTaskBase<DockerAgentContainerInspection>(getErrorHandler()) {
      @Override
      protected DockerAgentContainerInspection doPerform() throws IOException, ApiTaskException {
        // Rebuilds a creation config from the live container, so the caller sees its settings in
        // the same shape used to create one.
        InspectContainerResponse inspectResponse = getClient().inspectContainerCmd(getContainerId()).exec();

        CreateContainerCmdInspection inspection = new CreateContainerCmdInspection(inspectResponse);
        CreateContainerCmdConfig cmdConfig = new CreateContainerCmdConfig();

        String containerName = inspectResponse.getName();
        if (containerName != null) {
          cmdConfig.withName(containerName);
        }

        // Bind mounts pass through the prepareBinds hook while values move from the inspection
        // into the config; here the hook returns them unchanged.
        CreateContainerCmdValueTransfers.createContainerCmdValueTransfer((binds) -> prepareBinds(binds))
          .transferFromTo(inspection, cmdConfig);

        // The rebuilt config is paired with the container's runtime state and host config from the
        // same inspect response.
        return new DockerAgentContainerInspectionImpl(cmdConfig, inspectResponse.getState(), inspectResponse.getHostConfig());
      }
    }.perform();
  }

  public String computeProcessesJson() {
    return new ApiTaskBase<String>(getErrorHandler()) {
      @Override
      protected String doPerform() throws IOException, ApiTaskException {
        // The top response holds the process table; it is turned into pretty-printed JSON.
        TopContainerResponse response = getClient().topContainerCmd(getContainerId()).exec();
        ObjectMapper objectMapper = getObjectMapper();
        // Through a tree, each key once (see computeInspectJson).
        return objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(objectMapper.valueToTree(response));
      }
    }.perform();
  }

  public void attach(CloudAgentLoggingHandler loggingHandler) {
    new ApiTaskBase<Object>(getErrorHandler()) {
      @Override
      protected Object doPerform() throws IOException, ApiTaskException {
        doAttach(getContainerId(), loggingHandler);
        return null;
      }
    }.perform();
  }

  protected void doAttach(String containerId, CloudAgentLoggingHandler loggingHandler) throws IOException, ApiTaskException {
    // Like doShowLog, this does nothing when disconnected, but it asks the context rather than the
    // agent.
    if (!myContext.isConnected()) {
      return;
    }

    // The pipe's constructor already runs the attach command.
    DockerAttachPipe attachPipe = new DockerAttachPipe(containerId, loggingHandler);
    myContext.getLogManager().startListeningPipe(
      new DockerAgentLogManager.PipeKey(containerId, DockerAgentLogManager.PipeKind.ATTACH, loggingHandler.getProjectHash()),
      attachPipe
    );
  }

  public OngoingProcess exec(CloudAgentLoggingHandler loggingHandler, String[] command, String logName) {
    return new ApiTaskBase<OngoingProcess>(getErrorHandler()) {
      @Override
      protected OngoingProcess doPerform() throws IOException, ApiTaskException {
        return doExec(loggingHandler, command, logName);
      }
    }.perform();
  }

  protected OngoingProcess doExec(CloudAgentLoggingHandler loggingHandler, String[] command, String logName) throws IOException, ApiTaskException {

    // Building the pipe creates and starts an exec with stdin and a TTY inside the container.
    DockerExecPipe execPipe = new DockerExecPipe(loggingHandler, command, logName);
    // The key uses the exec-specific id rather than the container id, so several execs in one
    // container get separate pipes.
    String pipeId = execPipe.getUniquePipeId();
    myContext.getLogManager().startListeningPipe(
      new DockerAgentLogManager.PipeKey(pipeId, DockerAgentLogManager.PipeKind.EXEC, loggingHandler.getProjectHash()),
      execPipe
    );

    // The returned handle acts on the whole container: cancel stops the container and await waits
    // for the container to exit, not just the exec.
    return new OngoingProcessBase(getLogger()) {
      @Override
      public void cancel() {
        stopContainerImmediate(getErrorHandler());
      }

      @Override
      public void await() {
        waitForExitImmediate(getErrorHandler());
      }
    };
  }

  /**
   * Runs a command without stdin or a TTY and returns its output as bytes through the future.
   * Exceptions from creating the exec reach the caller directly instead of failing the future.
   */
  public CompletableFuture<byte[]> captureExecOutput(String[] command, boolean includeErr) {
    String newExecId = createExec(false, command);
    CompletableFuture<byte[]> promise = new CompletableFuture<>();

    try(ExecStartCmd execStartCmd = myContext.getClientExt().jerseyExecStartCmd(newExecId)) {
      ByteArrayOutputStream capturedOut = new ByteArrayOutputStream();
      // With includeErr, stderr shares the stdout buffer, so both arrive interleaved in one
      // result; otherwise stderr goes into a separate buffer that is never read.
      ByteArrayOutputStream capturedErr = includeErr ? capturedOut : new ByteArrayOutputStream();

      // Not detached, so output streams back into the buffers through this callback.
      execStartCmd.withDetach(false).exec(new ExecStartResultCallback(capturedOut, capturedErr) {
        @Override
        public void onError(Throwable throwable) {
          // The future fails before the parent handles the error. The isDone check in onComplete
          // then keeps a later completion from looking like success.
          promise.completeExceptionally(throwable);
          super.onError(throwable);
        }

        @Override
        public void onComplete() {
          if (!promise.isDone()) {
            promise.complete(capturedOut.toByteArray());
          }
          super.onComplete();
        }
      });
    }
    catch (DockerException exception) {
      // A DockerException raised while starting the exec also fails the future instead of being
      // thrown.
      promise.completeExceptionally(exception);
    }

    return promise;
  }

  public OngoingProcess pushImage(final DockerAgentRepositoryConfig repositoryConfig,
                                  final DockerAgentProgressCallback progressCallback) {
    return new ApiTaskBase<OngoingProcess>(getErrorHandler()) {
      @Override
      protected OngoingProcess doPerform() throws IOException, ApiTaskException {
        final String repository = repositoryConfig.getQualifiedRepository();
        final String tag = repositoryConfig.getTag();
        // Tags only when the image's repo tags lack the qualified tag. For example, tags
        // ["app:latest"] and qualified tag "reg/app:1.0" lead to tagging the image as repository
        // "reg/app" with tag "1.0".
        if (!hasImageTag()) {
          TagImageCmd tagImageCmd = getClient().tagImageCmd(getImageId(), repository, tag);
          tagImageCmd.exec();
        }

        PushImageCmd pushImageCmd = getClient().pushImageCmd(repository);

        DockerAuthConfig customAuthConfig = repositoryConfig.getAuthConfig();
        // With no custom auth, the push uses whatever auth the client has by default.
        if (customAuthConfig != null) {
          pushImageCmd.withAuthConfig(new AuthConfigEx(customAuthConfig));
        }

        // A null tag pushes the repository without naming a tag.
        if (tag != null) {
          pushImageCmd.withTag(tag);
        }

        // The push callback is the returned process; progress and the qualified tag go to it for
        // reporting.
        return pushImageCmd.exec(new PushImageResultCallbackImpl(
          progressCallback, getLogger(), repositoryConfig.getQualifiedTag()));
      }

      private boolean hasImageTag() {
        return Arrays.asList(getImageRepoTags()).contains(repositoryConfig.getQualifiedTag());
      }
    }.perform();
  }

  /**
   * Recreates the container with the new config merged over its current settings. The old
   * container is inspected before it is removed, because its settings are the merge base and
   * cannot be read afterwards.
   */
  public ContainerUpdateResult updateContainer(DockerAgentContainerConfig config) {
    return new ApiTaskBase<ContainerUpdateResult>(getErrorHandler()) {
      @Override
      protected ContainerUpdateResult doPerform() throws IOException, ApiTaskException {
        InspectContainerResponse inspectResponse = getClient().inspectContainerCmd(getContainerId()).exec();

        ContainerUpdateResultImpl result = new ContainerUpdateResultImpl(getImageId());

        String oldContainerId = getContainerId();
        result.setRemovedContainerId(oldContainerId);

        // Removal comes before creation because a Docker container name must be unique, and the
        // new container reuses the old name.
        getClient().removeContainerCmd(oldContainerId).withForce(Boolean.TRUE).exec();

        CreateContainerCmdInspection inspection = new CreateContainerCmdInspection(inspectResponse);
        CreateContainerCmd createContainerCmd = getClient().createContainerCmd(getImageId());

        String containerName = inspectResponse.getName();
        if (containerName != null) {
          createContainerCmd.withName(containerName);
        }

        // Values from the given config win over the inspected ones, and binds go through
        // prepareBinds.
        CreateContainerCmdValueTransfers.createMergeForUpdate((binds) -> prepareBinds(binds))
          .mergeWithPriority(new DockerAgentContainerConfigImpl(config), inspection, createContainerCmd);

        // Runs after the merge so that the final host config gets the OOM adjustment cleared and
        // all bound ports exposed.
        setupContainerConfig(createContainerCmd);

        removeUnboundExposedPorts(createContainerCmd);

        CreateContainerResponse createContainerResponse = createContainerCmd.exec();
        String containerId = createContainerResponse.getId();
        // Set before starting, so this object already points at the new container even if a later
        // step fails.
        setContainerId(containerId);

        // The new container is started unless the application status counts as stopped, which
        // keeps a stopped container stopped.
        if (!DockerUtil.isStoppedStatus(getAgentApplicationStatus())) {
          getClient().startContainerCmd(containerId).exec();
        }

        // When the lookup finds nothing, the result has no new application and no created
        // container id; only the removed id and the image id are filled.
        DockerAgentApplication newAgentApplication = findContainer(containerId);
        if (newAgentApplication != null) {
          result.setNewAgentApplication(newAgentApplication);
        }

        return result;
      }

      private void removeUnboundExposedPorts(CreateContainerCmd createContainerCmd) {
        Ports oldPorts = createContainerCmd.getHostConfig().getPortBindings();
        Ports newPorts = new Ports();
        for (Map.Entry<ExposedPort, Ports.Binding[]> next : oldPorts.getBindings().entrySet()) {
          if (next.getValue() != null) {
            for (Ports.Binding nextBinding : next.getValue()) {
              newPorts.bind(next.getKey(), nextBinding);
            }
          }
        }

        createContainerCmd.getHostConfig().withPortBindings(newPorts);
      }
    }.perform();
  }

  protected void setupContainerConfig(CreateContainerCmd target) {
    // An OOM score adjustment from the old container or the merge is cleared, so the new container
    // is created without it.
    if (target.getHostConfig() != null && target.getHostConfig().getOomScoreAdj() != null) {
      target.getHostConfig().withOomScoreAdj(null);
    }
    exposeAllBoundPorts(target);
  }

  /**
   * Hook for subclasses to rewrite bind mounts during inspect and update; here it is the identity.
   */
  protected Bind[] prepareBinds(Bind[] binds) {
    return binds;
  }

  public String getImageUser() {
    return new ApiTaskBase<String>(getErrorHandler()) {
      @Override
      protected String doPerform() throws IOException, ApiTaskException {
        // Returns the user set in the image config, which may be empty when the image sets none.
        return getClient().inspectImageCmd(getImageId()).exec().getConfig().getUser();
      }
    }.perform();
  }

  /**
   * Docker returns the path from the container as a tar archive stream.
   */
  public @Nullable InputStream copyArchiveFromContainer(String sourceDirPath) {
    return new ApiTaskBase<InputStream>(getErrorHandler()) {
      @Override
      protected @Nullable InputStream doPerform() throws IOException, ApiTaskException {
        return getClient()
          .copyArchiveFromContainerCmd(getContainerId(), sourceDirPath)
          .exec();
      }
    }.perform();
  }

  /**
   * The local path is sent as the host resource and unpacked at the remote path in the container.
   */
  public void copyArchiveToContainer(String remoteDirPath, String localDirPath) {
    new ApiTaskBase<Void>(getErrorHandler()) {
      @Override
      protected Void doPerform() throws IOException, ApiTaskException {
        return getClient()
          .copyArchiveToContainerCmd(getContainerId())
          .withHostResource(localDirPath)
          .withRemotePath(remoteDirPath)
          .exec();
      }
    }.perform();
  }

  public int waitForExit() {
    return waitForExitImmediate(getErrorHandler());
  }

  /**
   * showAll includes stopped containers, and the id filter narrows the list. The first match is
   * wrapped in a new container object sharing this context.
   */
  protected final @Nullable DockerAgentApplication findContainer(@NotNull String containerId) {
    List<Container> containers = getClient().listContainersCmd().withShowAll(true).withIdFilter(Collections.singletonList(containerId)).exec();

    return containers.isEmpty() ? null : new DockerAgentContainerImpl(myContext, containers.get(0));
  }

  public int waitForExitImmediate(CloudAgentErrorHandler errorHandler) {
    // -1 is returned when the container no longer exists or when the task yields null.
    final int UNKNOWN = -1;
    Integer result = new ApiTaskBase<Integer>(errorHandler) {
      @Override
      protected Integer doPerform() throws IOException, ApiTaskException {
        try {
          // Blocks until the container exits and returns its exit status code.
          return getClient().waitContainerCmd(myContainerId).exec(new WaitContainerResultCallback()).awaitStatusCode();
        }
        catch (NotFoundException e) {
          return UNKNOWN;
        }
      }
    }.perform();

    return result == null ? UNKNOWN : result;
  }

  /**
   * Base for start, stop and kill. When Docker reports the container as not modified, the
   * exception is rethrown with the original as its cause, and a default message is used if it had
   * none.
   */
  private static abstract class StateChangeTaskBase extends ApiTaskBase<Void> {
    StateChangeTaskBase(CloudAgentErrorHandler errorHandler) {
      super(errorHandler);
    }

    @Override
    protected Void doPerform() throws IOException, ApiTaskException {
      try {
        doPerformStateChange();
        return null;
      }
      catch (NotModifiedException e) {
        String message = e.getMessage();
        throw new NotModifiedException(message == null ? "Possibly, container is in the target state already" : message, e);
      }
    }

    protected abstract void doPerformStateChange() throws IOException, ApiTaskException;
  }

  /**
   * Creates an exec in the current container and returns its id. Interactive execs get stdin and a
   * TTY and use the default client; output-only execs use the Jersey client from the extended
   * client.
   */
  private String createExec(boolean withStdIn, String[] command) {
    Supplier<ExecCreateCmd> jersey = () -> myContext.getClientExt().jerseyExecCreateCmd(getContainerId());
    Supplier<ExecCreateCmd> httpComponents = () -> myContext.getClient().execCreateCmd(getContainerId());

    try(ExecCreateCmd execCreateCmd = withStdIn ? httpComponents.get() : jersey.get()) {
      execCreateCmd
        .withAttachStdout(true)
        .withAttachStderr(true)
        .withAttachStdin(withStdIn)
        .withTty(withStdIn)
        .withCmd(command);

      return execCreateCmd.exec().getId();
    }
  }

  /**
   * Adds every port that has a host binding but is missing from the exposed list. For example,
   * exposed [80/tcp] with bindings for 80/tcp and 443/tcp becomes [80/tcp, 443/tcp].
   */
  protected static void exposeAllBoundPorts(CreateContainerCmd cmd) {
    // A null exposed list counts as empty, so a command that only binds ports still gets its bound
    // ports exposed.
    ExposedPort[] allExposed = Optional.ofNullable(cmd.getExposedPorts()).orElseGet(() -> new ExposedPort[0]);
    List<ExposedPort> exposed = Arrays.asList(allExposed);

    // A bound port counts as exposed when an exposed port has the same number and protocol.
    List<ExposedPort> notExposedWithBindings = Optional.ofNullable(cmd.getHostConfig())
      .map(HostConfig::getPortBindings)
      .map(Ports::getBindings)
      .orElse(Collections.emptyMap())
      .keySet()
      .stream()
      .filter(ep -> !exposed.contains(ep))
      .collect(Collectors.toList());

    // With nothing to add, the command is left untouched.
    if (notExposedWithBindings.isEmpty()) {
      return;
    }

    // Existing ports keep their order and the missing ones are appended.
    List<ExposedPort> fixedExposed = new ArrayList<>();
    fixedExposed.addAll(exposed);
    fixedExposed.addAll(notExposedWithBindings);

    cmd.withExposedPorts(fixedExposed);
  }

  /**
   * Follows a container's log as a LogPipe. open() only starts the Docker log command; the pipe's
   * reading thread starts when the callback's onStart arrives. Frames are written into a piped
   * stream that the LogPipe reads.
   */
  private static class DockerLogPipe extends LogPipe {
    private final StreamCallbackBase<Frame> myStreamCallback;
    private final LogContainerCmd myLogContainerCmd;

    DockerLogPipe(DockerAgentContext context, String containerId, CloudAgentLoggingHandler loggingHandler) throws IOException {
      super(containerId, "Log", context.getLogger(), loggingHandler);
      setLogDebugEnabled(LOG.isDebugEnabled());
      myLogContainerCmd = context.getClient()
        .logContainerCmd(containerId)
        .withFollowStream(true)
        .withStdErr(true)
        .withStdOut(true)
        .withTimestamps(false);

      myStreamCallback = new StreamCallbackBase<Frame>(context.getLogger()) {
        @Override
        protected void onNextWrite(Frame packet) throws IOException {
          if (isLogDebugEnabled()) {
            debug(this + ": onNextWrite: " + getDebugPacketContents(packet));
          }

          // Once the pipe is closed, any further frame asks to close the channel and is dropped.
          if (isClosed()) {
            requestCloseChannel();
            return;
          }

          PipedOutputStream reverseOfInputStream = getReverseOfInputStream();
          // Payloads from stdout and stderr go into the same stream with no marker for which
          // stream they came from.
          reverseOfInputStream.write(packet.getPayload());
          reverseOfInputStream.flush();
        }

        @Override
        public void onComplete() {
          if (isLogDebugEnabled()) {
            debug(this + ": onComplete: has closeable " + hasChannelCloseable());
          }

          super.onComplete();
        }

        @Override
        public void onStart(Closeable closeable) {
          if (isLogDebugEnabled()) {
            debug(this + ": onStart: closeable " + closeable);
          }

          super.onStart(closeable);

          // A pipe closed before the stream started never starts its reading thread.
          if (isClosed()) {
            return;
          }
          startPipeThread();
          try {
            // A newline is written ahead of any log payload, and a failed write is routed to
            // onError.
            getReverseOfInputStream().write('\n');
          }
          catch (IOException e) {
            onError(e);
          }
        }

        @Override
        public void close() throws IOException {
          if (isLogDebugEnabled()) {
            debug(this + ": close: requested");
          }

          super.close();

          DockerLogPipe pipe = DockerLogPipe.this;

          // Closing the callback also closes the pipe unless it is already closed. pipe.close only
          // asks the callback to close its channel, so the two closes do not call each other in a
          // loop.
          if (!pipe.isClosed()) {
            if (isLogDebugEnabled()) {
              debug(this + ": additionally closing the pipe");
            }
            pipe.close();
          }
        }

        @Override
        public boolean requestCloseChannel() {
          boolean result = super.requestCloseChannel();
          if (isLogDebugEnabled()) {
            debug(this + ": requestCloseChannel: requested: " + result);
          }
          return result;
        }

        @Override
        public String toString() {
          // Uses the identity hash so that debug lines can tell callback instances apart.
          return StreamCallbackBase.class.getSimpleName() + '@' + Integer.toHexString(System.identityHashCode(this));
        }

        // Summarises a payload for debug output. "hello\nworld" gives "[2 lines]: hello ....
        // world". Each \r and \n splits on its own, so "a\r\nb" counts as 3 lines.
        private String getDebugPacketContents(Frame packet) {
          byte[] payload = packet.getPayload();
          if (payload == null) {
            return "<null>";
          }

          String contents = new String(payload, StandardCharsets.UTF_8);
          String[] lines = contents.split("[\\r\\n]");

          final int DUMP_THRESHOLD = 25;
          if (lines.length >= 2) {
            String firstLine = lines[0];
            String lastLine = lines[lines.length - 1];
            return "[" + lines.length + " lines]: " +
                   firstLine.substring(0, Math.min(firstLine.length(), DUMP_THRESHOLD)) + " .... " +
                   lastLine.substring(Math.max(0, lastLine.length() - DUMP_THRESHOLD));
          }

          // A single line shorter than 50 characters is shown whole. A 60-character line shows its
          // first 25 characters and its last 25.
          String theOnlyLine = contents.length() < 2 * DUMP_THRESHOLD ?
                               contents :
                               contents.substring(0, DUMP_THRESHOLD) + " .... " +
                               contents.substring(contents.length() - DUMP_THRESHOLD);
          return "[1 line]: " + theOnlyLine;
        }
      };
    }

    /**
     * The channel close is requested before the pipe closes, so Docker stops sending while the
     * thread winds down.
     */
    @Override
    public void close() {
      debug("about to be closed, thread will quit soon, requesting netty channel close");
      myStreamCallback.requestCloseChannel();
      super.close();
    }

    /**
     * The LogPipe reads from the stream that the callback fills.
     */
    protected InputStream createInputStream(String containerId) {
      return myStreamCallback.getInputStream();
    }

    @Override
    @SuppressWarnings("Convert2Lambda")
    public void open() {
      myLogContainerCmd.exec(myStreamCallback);
    }

    protected void startPipeThread() {
      super.open();
    }
  }

  /**
   * Attaches to the running container's stdio. What the terminal writes reaches the container's
   * stdin, and output frames are split by stream type into the stdout and stderr pipes.
   */
  private class DockerAttachPipe extends DockerResizableTerminalPipe {
    private final String myContainerId;

    @SuppressWarnings("Convert2Lambda")
    DockerAttachPipe(String containerId, CloudAgentLoggingHandler loggingHandler) throws IOException, ApiTaskException {
      super("Attached Console", loggingHandler);
      this.myContainerId = containerId;

      AttachContainerCmd attachContainerCmd = getAgentContext().getClient()
        .attachContainerCmd(containerId)
        .withFollowStream(true)
        .withStdErr(true)
        .withStdOut(true)
        .withStdIn(getReversedOutputStream());

      // The attach starts in the constructor, so creating the pipe starts the stream.
      attachContainerCmd.exec(new AttachContainerResultCallback() {
        @Override
        public void close() throws IOException {
          // When Docker closes the stream, the pipe closes first, which closes its streams and
          // ends the terminal.
          DockerAttachPipe.this.close();
          super.close();
        }

        @Override
        public void onNext(Frame item) {
          try {
            // Only STDERR frames go to the stderr pipe; every other stream type goes to the output
            // that the terminal reads.
            OutputStream stream = item.getStreamType() == StreamType.STDERR ? getReversedStderr() : getReversedInputStream();
            stream.write(item.getPayload());
          }
          catch (IOException e) {
            // A failed write is logged at debug level and the frame is lost; the stream continues.
            getAgentContext().getLogger().debugEx(e);
          }
        }
      });
    }

    @Override
    protected @NotNull ResizeDockerCmd<?> createResizeCommand() {
      return getAgentContext().getClientExt().resizeContainerCmd().withContainerId(myContainerId);
    }
  }

  /**
   * Runs a command as an interactive exec with a TTY. The exec is created and started in the
   * constructor, with its output written into this pipe's streams.
   */
  private class DockerExecPipe extends DockerResizableTerminalPipe {
    private final String myExecId;

    @SuppressWarnings("Convert2Lambda")
    DockerExecPipe(CloudAgentLoggingHandler loggingHandler, String[] command, String logName) throws IOException, ApiTaskException {

      super(logName, loggingHandler);
      myExecId = createExec(true, command);

      // Not detached, so the exec's output streams back through the callback given below.
      try (ExecStartCmd execStartCmd = getClient().execStartCmd(myExecId).withDetach(false)) {
        execStartCmd
          .withStdIn(getReversedOutputStream())
          .withTty(true);
        execStartCmd.exec(new ExecStartResultCallback(getReversedInputStream(), getReversedStderr()) {
          @Override
          public void close() throws IOException {
            DockerExecPipe.this.close();
            super.close();
          }
        });
      }
    }

    /**
     * Combines the shortened container id and the shortened exec id, so each exec in a container
     * gets its own pipe key.
     */
    String getUniquePipeId() {
      return DockerUtil.shortedId(getContainerId()) + ":exec:" + DockerUtil.shortedId(myExecId);
    }

    @Override
    protected @NotNull ResizeDockerCmd<?> createResizeCommand() {
      return myContext.getClientExt().resizeExecCmd().withExecId(myExecId);
    }
  }

  /**
   * Terminal pipe that forwards the terminal's size changes to Docker as resize calls, until it is
   * closed.
   */
  public abstract class DockerResizableTerminalPipe extends DockerTerminalPipeBase {

    /**
     * Volatile so that a close on one thread is seen by resize calls that arrive on another
     * thread.
     */
    private volatile boolean myIsClosed;

    protected DockerResizableTerminalPipe(String logPipeName, CloudAgentLoggingHandler loggingHandler) throws IOException {
      super(myContext, logPipeName, loggingHandler);
    }

    protected final TerminalListener.TtyResizeHandler getTtyResizeHandler() {
      return this::onTtyResize;
    }

    private void onTtyResize(int ttyWidth, int ttyHeight) {
      if (myIsClosed) {
        return;
      }

      // A null command is skipped. A DockerException from the resize is logged at debug level
      // only, so a failed resize does not break the terminal.
      try (ResizeDockerCmd<?> resizeCmd = createResizeCommand()) {
        try {
          if (resizeCmd != null) {
            resizeCmd.withTtySize(ttyWidth, ttyHeight).exec();
          }
        }
        catch (DockerException exception) {
          LOG.debug(exception);
        }
      }

      // This debug line is written even when the resize failed or there was no command.
      if (LOG.isDebugEnabled()) {
        LOG.debug("Pipe: " + this + " resized to: " + ttyWidth + ", " + ttyHeight);
      }
    }

    @Override
    public void close() {
      super.close();
      // The flag is set after the streams close, so a resize that arrives during close can still
      // run.
      myIsClosed = true;
    }

    protected abstract @Nullable ResizeDockerCmd<?> createResizeCommand();
  }

  /**
   * Outcome of updateContainer. The new id is taken from the new application, so the two are set
   * together and are both null when the new container was not found.
   */
  protected static class ContainerUpdateResultImpl implements ContainerUpdateResult {
    private final String myImageId;
    private String myNewId;
    private String myOldId;
    private DockerAgentApplication myNewAgentApplication;

    ContainerUpdateResultImpl(@NotNull String imageId) {
      myImageId = imageId;
    }

    void setNewAgentApplication(@NotNull DockerAgentApplication newContainer) {
      myNewAgentApplication = newContainer;
      myNewId = newContainer.getContainerId();
    }

    void setRemovedContainerId(@NotNull String oldContainerId) {
      myOldId = oldContainerId;
    }

    @NotNull
    public String getImageId() {
      return myImageId;
    }

    @Nullable
    public String getCreatedContainerId() {
      return myNewId;
    }

    @Nullable
    public DockerAgentApplication getCreatedAgentApplication() {
      return myNewAgentApplication;
    }

    @Nullable
    public String getRemovedContainerId() {
      return myOldId;
    }
  }

  /**
   * Holds three piped pairs. The terminal writes to the output stream, which is read at the
   * reversed output as Docker stdin. Docker writes to the reversed input and reversed stderr,
   * which are read by the terminal at the input stream and at stderr.
   */
  private abstract static class DockerTerminalPipeBase extends TerminalPipe {
    private final DockerAgentContext myAgentContext;
    private final PipedInputStream myInputStream;
    private final PipedOutputStream myReversedInputStream;
    private final OutputStream myOutputStream;
    private final PipedInputStream myReversedOutputStream;
    private final PipedInputStream myStderr;
    private final PipedOutputStream myReversedStderr;

    DockerTerminalPipeBase(@NotNull DockerAgentContext agentContext, String logPipeName, CloudAgentLoggingHandler loggingHandler)
      throws IOException {
      super(logPipeName, loggingHandler);
      this.myAgentContext = agentContext;
      // Each reader is built first and its writer connected to it, so the pair is linked from
      // construction.
      this.myReversedOutputStream = new SimpleTerminalPipe.MyPipedInputStream();
      this.myOutputStream = new SimpleTerminalPipe.MyPipedOutputStream(myReversedOutputStream);
      this.myInputStream = new SimpleTerminalPipe.MyPipedInputStream();
      this.myReversedInputStream = new SimpleTerminalPipe.MyPipedOutputStream(myInputStream);
      this.myStderr = new SimpleTerminalPipe.MyPipedInputStream();
      this.myReversedStderr = new SimpleTerminalPipe.MyPipedOutputStream(myStderr);
    }

    protected PipedOutputStream getReversedInputStream() {
      return myReversedInputStream;
    }

    protected PipedInputStream getReversedOutputStream() {
      return myReversedOutputStream;
    }

    protected PipedOutputStream getReversedStderr() {
      return myReversedStderr;
    }

    protected @NotNull DockerAgentContext getAgentContext() {
      return myAgentContext;
    }

    @Override
    public void close() {
      // Only the writing ends are closed; their readers then reach end of stream once buffered
      // data is drained. An IOException is logged at debug level, and super.close runs anyway.
      try {
        myOutputStream.close();
        myReversedInputStream.close();
        myReversedStderr.close();
      }
      catch (IOException e) {
        myAgentContext.getLogger().debugEx(e);
      }
      super.close();
    }

    protected OutputStream getOutputStream() {
      return myOutputStream;
    }

    protected InputStream getInputStream() {
      return myInputStream;
    }

    protected InputStream getStderr() {
      return myStderr;
    }
  }
}
