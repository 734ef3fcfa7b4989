/*
 * Drives one Docker container and its image through the docker-java client held by a shared
 * DockerAgentContext, which also supplies the error handler, logger, log manager and client
 * configuration. Each public operation wraps its client calls in an ApiTaskBase subclass whose
 * perform() runs doPerform with the context's error handler. The container id lives in a mutable
 * field that every container command reads and that updateContainer replaces after recreating the
 * container. Log, attach and exec sessions are pipe objects whose constructors start the Docker
 * stream; they are then handed to the log manager under a key built from the container id.
 * setupContainerConfig copies settings into a create command, letting a priority config win over
 * inspected values for selected properties.
 */
package com.intellij.docker.agent;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.dockerjava.api.DockerClient;
import com.github.dockerjava.api.command.AttachContainerCmd;
import com.github.dockerjava.api.command.CreateContainerCmd;
import com.github.dockerjava.api.command.CreateContainerResponse;
import com.github.dockerjava.api.command.ExecCreateCmd;
import com.github.dockerjava.api.command.ExecCreateCmdResponse;
import com.github.dockerjava.api.command.ExecStartCmd;
import com.github.dockerjava.api.command.InspectContainerResponse;
import com.github.dockerjava.api.command.LogContainerCmd;
import com.github.dockerjava.api.command.PushImageCmd;
import com.github.dockerjava.api.command.StartContainerCmd;
import com.github.dockerjava.api.command.TagImageCmd;
import com.github.dockerjava.api.command.TopContainerResponse;
import com.github.dockerjava.api.exception.NotModifiedException;
import com.github.dockerjava.api.model.Bind;
import com.github.dockerjava.api.model.Capability;
import com.github.dockerjava.api.model.Device;
import com.github.dockerjava.api.model.ExposedPort;
import com.github.dockerjava.api.model.Frame;
import com.github.dockerjava.api.model.Link;
import com.github.dockerjava.api.model.LogConfig;
import com.github.dockerjava.api.model.LxcConf;
import com.github.dockerjava.api.model.Ports;
import com.github.dockerjava.api.model.RestartPolicy;
import com.github.dockerjava.api.model.Ulimit;
import com.github.dockerjava.api.model.Volume;
import com.github.dockerjava.api.model.VolumesFrom;
import com.github.dockerjava.core.DockerClientConfig;
import com.github.dockerjava.core.LocalDirectorySSLConfig;
import com.github.dockerjava.core.command.AttachContainerResultCallback;
import com.github.dockerjava.core.command.ExecStartResultCallback;
import com.intellij.docker.agent.settings.DockerAgentContainerConfig;
import com.intellij.remoteServer.agent.util.CloudAgentErrorHandler;
import com.intellij.remoteServer.agent.util.CloudAgentLogger;
import com.intellij.remoteServer.agent.util.CloudAgentLoggingHandler;
import com.intellij.remoteServer.agent.util.log.LogListener;
import com.intellij.remoteServer.agent.util.log.LogPipe;
import com.intellij.remoteServer.agent.util.log.LogPipeBase;
import com.intellij.remoteServer.agent.util.log.LogPipeProvider;
import com.intellij.remoteServer.agent.util.log.TerminalPipe;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.websocket.CloseReason;
import javax.websocket.DeploymentException;
import javax.websocket.Session;

public abstract class DockerAgentApplicationBase implements DockerAgentApplication {

  /**
   * Shared by every task and pipe in this class: the client, error handler, logger, log manager
   * and client config are all read from it on each use rather than cached.
   */
  private final DockerAgentContext myContext;
  /**
   * Id of the container all commands target; updateContainer overwrites it with the recreated
   * container's id, so later calls follow the new container.
   */
  private String myContainerId;

  public DockerAgentApplicationBase(DockerAgentContext context) {
    myContext = context;
  }

  protected DockerClient getClient() {
    return myContext.getClient();
  }

  protected CloudAgentErrorHandler getErrorHandler() {
    return myContext.getErrorHandler();
  }

  protected CloudAgentLogger getLogger() {
    return myContext.getLogger();
  }

  @Override
  public String getContainerId() {
    return myContainerId;
  }

  protected void setContainerId(String containerId) {
    myContainerId = containerId;
  }

  /**
   * Runs inside StateChangeTaskBase so that a NotModifiedException without a message is rethrown
   * with a hint about the container's state.
   */
  @Override
  public void startContainer() {
    new StateChangeTaskBase(getErrorHandler()) {
      @Override
      protected void doPerformStateChange() throws IOException, ApiTaskException {
        getClient().startContainerCmd(getContainerId()).exec();
      }
    }.perform();
  }

  @Override
  public void stopContainer() {
    new StateChangeTaskBase(getErrorHandler()) {
      @Override
      protected void doPerformStateChange() throws IOException, ApiTaskException {
        getClient().stopContainerCmd(getContainerId()).exec();
      }
    }.perform();
  }

  /**
   * withForce(true) makes Docker remove the container even while it is running, so no stop is
   * needed first.
   */
  @Override
  public void deleteContainer() {
    new ApiTaskBase(getErrorHandler()) {
      @Override
      protected Object doPerform() throws IOException, ApiTaskException {
        getClient().removeContainerCmd(getContainerId()).withForce(true).exec();
        return null;
      }
    }.perform();
  }

  @Override
  public void deleteImage() {
    new ApiTaskBase(getErrorHandler()) {
      @Override
      protected Object doPerform() throws IOException, ApiTaskException {
        getClient().removeImageCmd(getImageId()).exec();
        return null;
      }
    }.perform();
  }

  /**
   * Creates a container from getImageId() with no further settings and starts it at once. The new
   * id is returned but not stored through setContainerId.
   */
  @Override
  public String createContainer() {
    return new ApiTaskBase<String>(getErrorHandler()) {
      @Override
      protected String doPerform() throws IOException, ApiTaskException {
        final CreateContainerCmd createContainerCmd = getClient().createContainerCmd(getImageId());
        final CreateContainerResponse createContainerResponse = createContainerCmd.exec();
        final String containerId = createContainerResponse.getId();
        final StartContainerCmd startContainerCmd = getClient().startContainerCmd(containerId);
        startContainerCmd.exec();
        return containerId;
      }
    }.perform();
  }

  /**
   * Always throws; this base supports no web URL.
   */
  public String getWebUrl() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void showLog(final CloudAgentLoggingHandler loggingHandler) {
    new ApiTaskBase<Object>(getErrorHandler()) {
      @Override
      protected Object doPerform() throws IOException, ApiTaskException {
        doShowLog(getContainerId(), loggingHandler);
        return null;
      }
    }.perform();
  }

  /**
   * The pipe is built before registration and its constructor already starts following the Docker
   * log. The provider ignores deploymentName and always returns that same single pipe, registered
   * under the bare container id.
   */
  protected void doShowLog(String containerId, final CloudAgentLoggingHandler loggingHandler) throws IOException, ApiTaskException {
    final DockerLogPipe logPipe = new DockerLogPipe(containerId, loggingHandler);
    myContext.getLogManager().startListeningLog(containerId, new LogPipeProvider() {
      public List<? extends LogPipe> createLogPipes(String deploymentName) {
        return Collections.singletonList(logPipe);
      }
    });
  }

  /**
   * Serializes the full inspect response with Jackson's pretty printer and sends the whole
   * multi-line JSON as a single lineLogged call to a listener named "Inspection".
   */
  @Override
  public void inspect2log(final CloudAgentLoggingHandler loggingHandler) {
    new ApiTaskBase(getErrorHandler()) {
      @Override
      protected Object doPerform() throws IOException, ApiTaskException {
        final LogListener logListener = loggingHandler.getOrCreateEmptyLogListener("Inspection");
        final InspectContainerResponse response = getClient().inspectContainerCmd(getContainerId()).exec();
        final ObjectMapper objectMapper = new ObjectMapper();
        final String responseString = objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(response);
        logListener.lineLogged(responseString);
        return null;
      }
    }.perform();
  }

  /**
   * Rebuilds the container's settings as a config object: the inspect response is adapted as the
   * source, a CreateContainerCmdConfig stands in for a create command to receive the values, and
   * it is then wrapped in DockerAgentContainerConfigImpl.
   */
  @Override
  public DockerAgentContainerConfig inspect() {
    return new ApiTaskBase<DockerAgentContainerConfig>(getErrorHandler()) {

      @Override
      protected DockerAgentContainerConfig doPerform() throws IOException, ApiTaskException {
        final InspectContainerResponse inspectResponse = getClient().inspectContainerCmd(getContainerId()).exec();

        final CreateContainerCmdInspection inspection = new CreateContainerCmdInspection(inspectResponse);
        final CreateContainerCmdConfig cmdConfig = new CreateContainerCmdConfig();

        // The name is copied first; setupContainerConfig sets the name again at its end from the
        // priority config, which replaces this value when that setter applies it.
        final String containerName = inspectResponse.getName();
        if (containerName != null) {
          cmdConfig.withName(containerName);
        }

        // The priority side is a config from createEmptyConfig, so the result comes from the
        // inspected values rather than from any requested overrides.
        setupContainerConfig(cmdConfig, inspection, DockerAgentContainerConfigImpl.createEmptyConfig());

        return new DockerAgentContainerConfigImpl(cmdConfig);
      }
    }.perform();
  }

  /**
   * Same pattern as inspect2log but for the container's process table, logged under "Processes".
   */
  @Override
  public void showProcesses(final CloudAgentLoggingHandler loggingHandler) {
    new ApiTaskBase(getErrorHandler()) {
      @Override
      protected Object doPerform() throws IOException, ApiTaskException {
        final LogListener logListener = loggingHandler.getOrCreateEmptyLogListener("Processes");
        final TopContainerResponse response = getClient().topContainerCmd(getContainerId()).exec();
        final ObjectMapper objectMapper = new ObjectMapper();
        final String responseString = objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(response);
        logListener.lineLogged(responseString);
        return null;
      }
    }.perform();
  }

  @Override
  public void attach(final CloudAgentLoggingHandler loggingHandler) {
    new ApiTaskBase<Object>(getErrorHandler()) {
      @Override
      protected Object doPerform() throws IOException, ApiTaskException {
        doAttach(getContainerId(), loggingHandler);
        return null;
      }
    }.perform();
  }

  /**
   * Attaches over the client's own attach stream; attachWebsocket is the alternative that talks to
   * the daemon's websocket endpoint.
   */
  protected void doAttach(String containerId, CloudAgentLoggingHandler loggingHandler) throws IOException, ApiTaskException {
    doAttachPipe(containerId, new DocketAttachHijackPipe(containerId, loggingHandler));
  }

  @Override
  public void attachWebsocket(final CloudAgentLoggingHandler loggingHandler) {
    new ApiTaskBase<Object>(getErrorHandler()) {
      @Override
      protected Object doPerform() throws IOException, ApiTaskException {
        doAttachWebsocket(getContainerId(), loggingHandler);
        return null;
      }
    }.perform();
  }

  private void doAttachWebsocket(String containerId, CloudAgentLoggingHandler loggingHandler) throws IOException, ApiTaskException {
    doAttachPipe(containerId, new DocketAttachWebSocketPipe(containerId, loggingHandler));
  }

  /**
   * Both attach flavours register under the key "<containerId> attach", e.g. "abc attach" for
   * container abc, and the provider returns the same pipe instance on each call.
   */
  private void doAttachPipe(String containerId, final LogPipeBase attachPipe) throws IOException, ApiTaskException {
    myContext.getLogManager().startListeningLog(containerId + " attach", new LogPipeProvider() {
      public List<? extends LogPipeBase> createLogPipes(String deploymentName) {
        return Collections.singletonList(attachPipe);
      }
    });
  }

  @Override
  public void exec(final CloudAgentLoggingHandler loggingHandler, String[] command, String logName) {
    new ApiTaskBase<Object>(getErrorHandler()) {
      @Override
      protected Object doPerform() throws IOException, ApiTaskException {
        doExec(loggingHandler, command, logName);
        return null;
      }
    }.perform();
  }

  /**
   * Builds the log key from the container id, the word exec and each command part separated by
   * spaces: container abc with command {"ls", "-l"} gives "abc exec ls -l"; an empty command gives
   * "abc exec". The exec is created and started inside the pipe constructor, before registration.
   */
  protected void doExec(CloudAgentLoggingHandler loggingHandler, String[] command, String logName) throws IOException, ApiTaskException {
    final DocketExecPipe execPipe = new DocketExecPipe(loggingHandler, command, logName);
    StringBuilder id = new StringBuilder();
    id.append(getContainerId());
    id.append(" exec");
    for (String commandPart : command) {
      id.append(" ");
      id.append(commandPart);
    }
    myContext.getLogManager().startListeningLog(id.toString(), new LogPipeProvider() {
      public List<? extends LogPipeBase> createLogPipes(String deploymentName) {
        return Collections.singletonList(execPipe);
      }
    });
  }

  /**
   * Tags the image into the target repository only when its current repo tags lack the qualified
   * tag, then pushes the repository with the given credentials, reporting progress through
   * ResultCallbackImpl to progressCallback and the logger.
   */
  @Override
  public void pushImage(final DockerAgentRepositoryConfig repositoryConfig, final DockerAgentProgressCallback progressCallback) {
    new ApiTaskBase(getErrorHandler()) {

      @Override
      protected Object doPerform() throws IOException, ApiTaskException {
        final String repository = repositoryConfig.getQualifiedRepository();
        final String tag = repositoryConfig.getTag();
        if (!hasImageTag()) {
          final TagImageCmd tagImageCmd = getClient().tagImageCmd(getImageId(), repository, tag);
          tagImageCmd.exec();
        }
        final PushImageCmd pushImageCmd = getClient().pushImageCmd(repository);
        pushImageCmd.withAuthConfig(new AuthConfigEx(repositoryConfig.getAuthConfig()));
        // With a null tag no withTag call is made and the push is issued for the repository alone.
        if (tag != null) {
          pushImageCmd.withTag(tag);
        }
        pushImageCmd.exec(new ResultCallbackImpl<>(progressCallback, getLogger()));
        return null;
      }

      // Compares the qualified tag string against getImageRepoTags() by exact equality.
      private boolean hasImageTag() {
        return Arrays.asList(getImageRepoTags()).contains(repositoryConfig.getQualifiedTag());
      }
    }.perform();
  }

  /**
   * Recreates the container with new settings: inspect, force-remove, create from the same image
   * with merged settings, then start unless the status check reports a stopped state.
   */
  @Override
  public void updateContainer(final DockerAgentContainerConfig config) {
    new ApiTaskBase(getErrorHandler()) {
      @Override
      protected Object doPerform() throws IOException, ApiTaskException {

        // Inspection must come before removal, since the removed container can no longer be
        // inspected and its settings are the base for the new one.
        final InspectContainerResponse inspectResponse = getClient().inspectContainerCmd(getContainerId()).exec();

        // Removal happens before creation because the new container reuses the old name, and
        // Docker rejects a second container with a name already in use.
        getClient().removeContainerCmd(getContainerId()).withForce(true).exec();

        final CreateContainerCmdInspection inspection = new CreateContainerCmdInspection(inspectResponse);
        CreateContainerCmd createContainerCmd = getClient().createContainerCmd(getImageId());
        final String containerName = inspectResponse.getName();
        if (containerName != null) {
          createContainerCmd.withName(containerName);
        }

        // Values from config take priority over the inspected ones for the properties
        // setupContainerConfig passes a priority value for.
        setupContainerConfig(createContainerCmd, inspection, new DockerAgentContainerConfigImpl(config));

        final CreateContainerResponse createContainerResponse = createContainerCmd.exec();
        final String containerId = createContainerResponse.getId();
        // The id is switched before the status check, so getContainerStatus is called with the new
        // container's id in place.
        setContainerId(containerId);

        if (!DockerUtil.isStoppedStatus(getContainerStatus())) {
          final StartContainerCmd startContainerCmd = getClient().startContainerCmd(containerId);
          startContainerCmd.exec();
        }

        return null;
      }
    }.perform();
  }

  /**
   * Copies each property from cmdConfig onto createContainerCmd through a NotNullSetter whose
   * doSet forwards to the matching with* call. For binds, command, entrypoint, env, links, port
   * bindings and volumes the priority value is passed as the first argument to set and the
   * inspected value as the second; publishAllPorts does the same fallback explicitly, and the
   * container name comes only from priorityConfig.
   */
  protected void setupContainerConfig(final CreateContainerCmd createContainerCmd,
                                      CreateContainerCmdConfig cmdConfig,
                                      DockerAgentContainerConfigImpl priorityConfig) {
    new NotNullSetter<Boolean>() {
      @Override
      protected void doSet(Boolean value) {createContainerCmd.withAttachStdin(value);}
    }.set(cmdConfig.isAttachStdin());

    new NotNullSetter<Boolean>() {
      @Override
      protected void doSet(Boolean value) {createContainerCmd.withAttachStdout(value);}
    }.set(cmdConfig.isAttachStdout());

    new NotNullSetter<Boolean>() {
      @Override
      protected void doSet(Boolean value) {createContainerCmd.withAttachStderr(value);}
    }.set(cmdConfig.isAttachStderr());

    // Only the inspected binds go through prepareBinds; the priority bindings are passed as they
    // are.
    new NotNullSetter<Bind[]>() {
      @Override
      protected void doSet(Bind[] value) {createContainerCmd.withBinds(value);}
    }.set(priorityConfig.createCmdVolumeBindings(), prepareBinds(cmdConfig.getBinds()));

    new NotNullSetter<Integer>() {
      @Override
      protected void doSet(Integer value) {createContainerCmd.withBlkioWeight(value);}
    }.set(cmdConfig.getBlkioWeight());

    new NotNullSetter<Capability[]>() {
      @Override
      protected void doSet(Capability[] value) {createContainerCmd.withCapAdd(value);}
    }.set(cmdConfig.getCapAdd());

    new NotNullSetter<Capability[]>() {
      @Override
      protected void doSet(Capability[] value) {createContainerCmd.withCapDrop(value);}
    }.set(cmdConfig.getCapDrop());

    new NotNullSetter<String[]>() {
      @Override
      protected void doSet(String[] value) {createContainerCmd.withCmd(value);}
    }.set(priorityConfig.getCommand(), cmdConfig.getCmd());

    new NotNullSetter<String>() {
      @Override
      protected void doSet(String value) {createContainerCmd.withContainerIDFile(value);}
    }.set(cmdConfig.getContainerIDFile());

    new NotNullSetter<String>() {
      @Override
      protected void doSet(String value) {createContainerCmd.withCpusetCpus(value);}
    }.set(cmdConfig.getCpusetCpus());

    new NotNullSetter<Integer>() {
      @Override
      protected void doSet(Integer value) {createContainerCmd.withCpuShares(value);}
    }.set(cmdConfig.getCpuShares());

    new NotNullSetter<Integer>() {
      @Override
      protected void doSet(Integer value) {createContainerCmd.withCpuPeriod(value);}
    }.set(cmdConfig.getCpuPeriod());

    new NotNullSetter<String>() {
      @Override
      protected void doSet(String value) {createContainerCmd.withCpusetMems(value);}
    }.set(cmdConfig.getCpusetMems());

    new NotNullSetter<Device[]>() {
      @Override
      protected void doSet(Device[] value) {createContainerCmd.withDevices(value);}
    }.set(cmdConfig.getDevices());

    new NotNullSetter<String[]>() {
      @Override
      protected void doSet(String[] value) {createContainerCmd.withDns(value);}
    }.set(cmdConfig.getDns());

    new NotNullSetter<String[]>() {
      @Override
      protected void doSet(String[] value) {createContainerCmd.withDnsSearch(value);}
    }.set(cmdConfig.getDnsSearch());

    new NotNullSetter<String>() {
      @Override
      protected void doSet(String value) {createContainerCmd.withDomainName(value);}
    }.set(cmdConfig.getDomainName());

    new NotNullSetter<String[]>() {
      @Override
      protected void doSet(String[] value) {createContainerCmd.withEntrypoint(value);}
    }.set(priorityConfig.getEntrypoint(), cmdConfig.getEntrypoint());

    new NotNullSetter<String[]>() {
      @Override
      protected void doSet(String[] value) {createContainerCmd.withEnv(value);}
    }.set(priorityConfig.createCmdEnvVars(), cmdConfig.getEnv());

    new NotNullSetter<ExposedPort[]>() {
      @Override
      protected void doSet(ExposedPort[] value) {createContainerCmd.withExposedPorts(value);}
    }.set(cmdConfig.getExposedPorts());

    new NotNullSetter<String[]>() {
      @Override
      protected void doSet(String[] value) {createContainerCmd.withExtraHosts(value);}
    }.set(cmdConfig.getExtraHosts());

    new NotNullSetter<String>() {
      @Override
      protected void doSet(String value) {createContainerCmd.withHostName(value);}
    }.set(cmdConfig.getHostName());

    new NotNullSetter<Map<String, String>>() {
      @Override
      protected void doSet(Map<String, String> value) {createContainerCmd.withLabels(value);}
    }.set(cmdConfig.getLabels());

    new NotNullSetter<Link[]>() {
      @Override
      protected void doSet(Link[] value) {createContainerCmd.withLinks(value);}
    }.set(priorityConfig.createCmdLinks(), cmdConfig.getLinks());

    new NotNullSetter<LxcConf[]>() {
      @Override
      protected void doSet(LxcConf[] value) {createContainerCmd.withLxcConf(value);}
    }.set(cmdConfig.getLxcConf());

    new NotNullSetter<LogConfig>() {
      @Override
      protected void doSet(LogConfig value) {createContainerCmd.withLogConfig(value);}
    }.set(cmdConfig.getLogConfig());

    new NotNullSetter<String>() {
      @Override
      protected void doSet(String value) {createContainerCmd.withMacAddress(value);}
    }.set(cmdConfig.getMacAddress());

    new NotNullSetter<Long>() {
      @Override
      protected void doSet(Long value) {createContainerCmd.withMemory(value);}
    }.set(cmdConfig.getMemory());

    new NotNullSetter<Long>() {
      @Override
      protected void doSet(Long value) {createContainerCmd.withMemorySwap(value);}
    }.set(cmdConfig.getMemorySwap());

    new NotNullSetter<Boolean>() {
      @Override
      protected void doSet(Boolean value) {createContainerCmd.withNetworkDisabled(value);}
    }.set(cmdConfig.isNetworkDisabled());

    new NotNullSetter<String>() {
      @Override
      protected void doSet(String value) {createContainerCmd.withNetworkMode(value);}
    }.set(cmdConfig.getNetworkMode());

    new NotNullSetter<Boolean>() {
      @Override
      protected void doSet(Boolean value) {createContainerCmd.withOomKillDisable(value);}
    }.set(cmdConfig.getOomKillDisable());

    new NotNullSetter<Ports>() {
      @Override
      protected void doSet(Ports value) {createContainerCmd.withPortBindings(value);}
    }.set(priorityConfig.createCmdPortBindings(), cmdConfig.getPortBindings());

    new NotNullSetter<String[]>() {
      @Override
      protected void doSet(String[] value) {createContainerCmd.withPortSpecs(value);}
    }.set(cmdConfig.getPortSpecs());

    new NotNullSetter<Boolean>() {
      @Override
      protected void doSet(Boolean value) {createContainerCmd.withPrivileged(value);}
    }.set(cmdConfig.getPrivileged());

    // Explicit fallback: a non-null priority value wins, otherwise the inspected value is used,
    // e.g. priority null and inspected true gives true.
    Boolean publishAllPorts = priorityConfig.getPublishAllPorts();
    new NotNullSetter<Boolean>() {
      @Override
      protected void doSet(Boolean value) {createContainerCmd.withPublishAllPorts(value);}
    }.set(publishAllPorts != null ? publishAllPorts : cmdConfig.getPublishAllPorts());

    new NotNullSetter<Boolean>() {
      @Override
      protected void doSet(Boolean value) {createContainerCmd.withReadonlyRootfs(value);}
    }.set(cmdConfig.getReadonlyRootfs());

    new NotNullSetter<RestartPolicy>() {
      @Override
      protected void doSet(RestartPolicy value) {createContainerCmd.withRestartPolicy(value);}
    }.set(cmdConfig.getRestartPolicy());

    new NotNullSetter<Boolean>() {
      @Override
      protected void doSet(Boolean value) {createContainerCmd.withStdInOnce(value);}
    }.set(cmdConfig.isStdInOnce());

    new NotNullSetter<Boolean>() {
      @Override
      protected void doSet(Boolean value) {createContainerCmd.withStdinOpen(value);}
    }.set(cmdConfig.isStdinOpen());

    new NotNullSetter<Boolean>() {
      @Override
      protected void doSet(Boolean value) {createContainerCmd.withTty(value);}
    }.set(cmdConfig.isTty());

    new NotNullSetter<Ulimit[]>() {
      @Override
      protected void doSet(Ulimit[] value) {createContainerCmd.withUlimits(value);}
    }.set(cmdConfig.getUlimits());

    new NotNullSetter<String>() {
      @Override
      protected void doSet(String value) {createContainerCmd.withUser(value);}
    }.set(cmdConfig.getUser());

    new NotNullSetter<Volume[]>() {
      @Override
      protected void doSet(Volume[] value) {createContainerCmd.withVolumes(value);}
    }.set(priorityConfig.createCmdVolumes(), cmdConfig.getVolumes());

    new NotNullSetter<VolumesFrom[]>() {
      @Override
      protected void doSet(VolumesFrom[] value) {createContainerCmd.withVolumesFrom(value);}
    }.set(cmdConfig.getVolumesFrom());

    new NotNullSetter<String>() {
      @Override
      protected void doSet(String value) {createContainerCmd.withWorkingDir(value);}
    }.set(cmdConfig.getWorkingDir());

    // Placed last so a priority name applies after any name the caller set before calling this
    // method.
    new NotNullSetter<String>() {
      @Override
      protected void doSet(String value) {createContainerCmd.withName(value);}
    }.set(priorityConfig.getContainerName());
  }

  /**
   * Hook for subclasses to rewrite inspected binds; the base returns the same array unchanged.
   */
  protected Bind[] prepareBinds(Bind[] binds) {
    return binds;
  }

  /**
   * Base for start and stop: a NotModifiedException is rethrown as a new one that keeps the
   * original as its cause and uses the original message or, when that is null, a hint that the
   * container may already be in the target state.
   */
  private abstract static class StateChangeTaskBase extends ApiTaskBase {

    public StateChangeTaskBase(CloudAgentErrorHandler errorHandler) {
      super(errorHandler);
    }

    @Override
    protected Object doPerform() throws IOException, ApiTaskException {
      try {
        doPerformStateChange();
        return null;
      }
      catch (NotModifiedException e) {
        final String message = e.getMessage();
        throw new NotModifiedException(message == null ? "Possibly, container is in the target state already" : message, e);
      }
    }

    protected abstract void doPerformStateChange() throws IOException, ApiTaskException;
  }

  /**
   * Streams the container log into a LogPipe: Docker frames are written into a piped stream whose
   * reading end is what createInputStream returns.
   */
  private class DockerLogPipe extends LogPipe {

    private final StreamCallbackBase<Frame> myStreamCallback;

    public DockerLogPipe(final String containerId, final CloudAgentLoggingHandler loggingHandler) throws IOException {
      super(containerId, "Log", DockerAgentApplicationBase.this.getLogger(), loggingHandler);
      // Follows the stream and asks for both stdout and stderr with timestamps, so the callback
      // keeps receiving frames until the stream ends. The command targets getContainerId() rather
      // than the containerId parameter.
      LogContainerCmd logContainerCmd = getClient().logContainerCmd(getContainerId())
        .withFollowStream(true)
        .withStdErr(true)
        .withStdOut(true)
        .withTimestamps(true);

      myStreamCallback = new StreamCallbackBase<Frame>(DockerAgentApplicationBase.this.getLogger()) {
        @Override
        protected void onNextWrite(Frame packet) throws IOException {
          // Each frame payload is written and flushed immediately so the reader of the pipe sees
          // it without waiting for more data.
          PipedOutputStream reverseOfInputStream = getReverseOfInputStream();
          reverseOfInputStream.write((packet).getPayload());
          reverseOfInputStream.flush();
        }

        // Closing the callback at the end of the log stream also closes the pipe, so the log view
        // learns the stream has finished.
        @Override
        public void close() throws IOException {
          super.close();
          DockerLogPipe.this.close();
        }
      };
      // exec returns while the callback keeps receiving frames, so the constructor does not block
      // on the log.
      logContainerCmd.exec(myStreamCallback);
    }

    /**
     * The containerId argument is ignored; the stream is always the callback's, set up in the
     * constructor.
     */
    protected InputStream createInputStream(String containerId) {
      return myStreamCallback.getInputStream();
    }
  }

  /**
   * Attach session over the daemon's websocket attach endpoint: text received from the socket is
   * written into a pipe that getInputStream reads, and getOutputStream writes to the socket's send
   * stream.
   */
  public class DocketAttachWebSocketPipe extends TerminalPipe {
    /**
     * Reading end seen by the terminal; fed through myReverseOfInputStream.
     */
    private final PipedInputStream myInputStream;
    private final PipedOutputStream myReverseOfInputStream;
    /**
     * Wraps the pipe's writing end so both socket messages and the session banners go through one
     * writer.
     */
    private final BufferedWriter myWriterOfInput;
    private final OutputStream myOutputStream;
    private final WebsocketClientEndpoint myWebsocketClientEndpoint;

    public DocketAttachWebSocketPipe(String containerId, final CloudAgentLoggingHandler loggingHandler) throws IOException, ApiTaskException {
      super("Attached console", loggingHandler);
      myInputStream = new PipedInputStream();
      myReverseOfInputStream = new PipedOutputStream(myInputStream);
      myWriterOfInput = new BufferedWriter(new OutputStreamWriter(myReverseOfInputStream));
      try {
        DockerClientConfig dockerClientConfig = myContext.getClientConfig();

        URI dockerSchemeAndHost = dockerClientConfig.getDockerHost();
        String dockerCertPath = dockerClientConfig.getDockerCertPath();
        // TLS is chosen only when a cert path is set and non-empty; the same path then feeds
        // LocalDirectorySSLConfig for the SSLContext.
        boolean isSsl = dockerCertPath != null && ! dockerCertPath.isEmpty();
        String webScoketScheme = isSsl ? "wss" : "ws";
        String webSocketPath = "/containers/" + DockerUtil.shortedId(containerId) + "/attach/ws";

        URI webSocketUri = new URI(webScoketScheme,
                                   null,
                                   dockerSchemeAndHost.getHost(),
                                   dockerSchemeAndHost.getPort(),
                                   webSocketPath,
                                   "logs=0&stream=1&stdin=1&stdout=1&stderr=1",
                                   null);

        SSLContext sslContext = isSsl ? new LocalDirectorySSLConfig(dockerCertPath).getSSLContext() : null;
        // The original Docker host URI is passed alongside the websocket URI, so the endpoint
        // receives both.
        myWebsocketClientEndpoint = new WebsocketClientEndpoint(webSocketUri, dockerSchemeAndHost, sslContext, getLogger()) {
          @Override
          protected void handleMessage(String inMessage) {
            // Write errors are logged at debug level only, so a closed pipe does not stop message
            // handling with an exception.
            try {
              myWriterOfInput.write(inMessage);
              myWriterOfInput.flush();
            }
            catch (IOException e) {
              getLogger().debugEx(e);
            }
          }

          // When the server closes the socket, the pipe closes too and the finish banner is
          // written.
          public void onClose(Session session, CloseReason closeReason) {
            DocketAttachWebSocketPipe.this.close();
          }
        };

        // Banner is written before anything from the container can arrive through handleMessage.
        myWriterOfInput.write("\nAttach session started\n\r");
        myWriterOfInput.flush();
        myOutputStream = myWebsocketClientEndpoint.getSendStream();
        // Sends a single newline to the container right after connecting.
        OutputStreamWriter outputWriter = new OutputStreamWriter(myOutputStream);
        outputWriter.write("\n");
        outputWriter.flush();
      }
      catch (URISyntaxException e) {
        throw new ApiTaskException(e);
      }
      catch (DeploymentException e) {
        throw new ApiTaskException(e);
      }
    }

    /**
     * Closes in a fixed order through nested finally blocks: the finish banner, then the pipe's
     * writing end so its reader reaches end of stream, then the websocket. Each later step runs
     * even if an earlier one throws, and any IOException is logged at debug level.
     */
    @Override
    public void close() {
      super.close();
      try {
        try {
          myWriterOfInput.write("\n\rAttach session finished\n\r");
          myWriterOfInput.flush();
        }
        finally {
          try {
            myReverseOfInputStream.close();
          }
          finally {
            myWebsocketClientEndpoint.close();
          }
        }
      }
      catch (IOException e) {
        getLogger().debugEx(e);
      }
    }

    protected OutputStream getOutputStream() {
      return myOutputStream;
    }

    protected InputStream getInputStream() {
      return  myInputStream;
    }
  }

  /**
   * Attach session over the client's own attach stream. Text written to getOutputStream reaches
   * the container's stdin through the paired piped stream, and frames from the container are
   * written into the pipe that getInputStream reads.
   */
  public class DocketAttachHijackPipe extends TerminalPipeBase {

    public DocketAttachHijackPipe(String containerId, final CloudAgentLoggingHandler loggingHandler) throws IOException, ApiTaskException {
      super("Attached console", loggingHandler);
      AttachContainerCmd attachContainerCmd = getClient().attachContainerCmd(containerId)
                                                         .withFollowStream(true)
                                                         .withStdErr(true)
                                                         .withStdOut(true)
                                                         .withStdIn(getReversedOutputStream());

      // Closing the callback closes both pipe ends first, so readers and the stdin stream finish
      // before the callback's own cleanup.
      attachContainerCmd.exec(new AttachContainerResultCallback() {
        @Override
        public void close() throws IOException {
          closePipes();
          super.close();
        }

        // Each frame payload is written unflushed into the piped stream; write errors are only
        // logged at debug level.
        @Override
        public void onNext(Frame item) {
          try {
            getReversedInputStream().write(item.getPayload());
          }
          catch (IOException e) {
            getLogger().debugEx(e);
          }
        }
      });
      // Sends a single newline to the container's stdin once the attach is running.
      OutputStreamWriter outputWriter = new OutputStreamWriter(getOutputStream());
      outputWriter.write("\n");
      outputWriter.flush();
    }
  }

  /**
   * Runs a command in the running container with a TTY and all three streams attached. The exec is
   * created first for its id, then started non-detached with stdin taken from the terminal's
   * output pipe.
   */
  private class DocketExecPipe extends TerminalPipeBase {
    public DocketExecPipe(CloudAgentLoggingHandler loggingHandler, String[] command, String logName) throws IOException, ApiTaskException {
      super(logName, loggingHandler);
      ExecCreateCmd execCreateCmd = getClient().execCreateCmd(getContainerId())
                                               .withAttachStdout(true)
                                               .withAttachStdin(true)
                                               .withAttachStderr(true)
                                               .withTty(true)
                                               .withCmd(command);

      String execId = execCreateCmd.exec().getId();

      ExecStartCmd execStartCmd = getClient().execStartCmd(execId).withDetach(false).withStdIn(getReversedOutputStream());

      // Output goes into the pipe read by getInputStream; the stderr stream argument is null.
      // Closing the callback closes the pipes before the callback's own close.
      execStartCmd.exec(new ExecStartResultCallback(getReversedInputStream(), null) {
        @Override
        public void close() throws IOException {
          closePipes();
          super.close();
        }
      });
    }
  }

  /**
   * Two in-memory channels shared by the hijack and exec pipes: the terminal writes to
   * myOutputStream and the Docker side reads it from myReversedOutputStream; the Docker side
   * writes to myReversedInputStream and the terminal reads myInputStream. Both pairs are connected
   * in the constructor, before any Docker command is started.
   */
  private static abstract class TerminalPipeBase extends TerminalPipe {
    private final PipedInputStream myInputStream;
    private final PipedOutputStream myReversedInputStream;
    private final OutputStream myOutputStream;
    private final PipedInputStream myReversedOutputStream;

    public TerminalPipeBase(String logPipeName, CloudAgentLoggingHandler loggingHandler) throws IOException {
      super(logPipeName, loggingHandler);
      myReversedOutputStream = new PipedInputStream();
      myOutputStream = new PipedOutputStream(myReversedOutputStream);
      myInputStream = new PipedInputStream();
      myReversedInputStream = new PipedOutputStream(myInputStream);
    }

    protected PipedOutputStream getReversedInputStream() {
      return myReversedInputStream;
    }

    protected PipedInputStream getReversedOutputStream() {
      return myReversedOutputStream;
    }

    /**
     * Closes the writing end of each pair, so the Docker side reading stdin and the terminal
     * reading output both reach end of stream.
     */
    protected void closePipes() throws IOException {
      myOutputStream.close();
      myReversedInputStream.close();
    }

    protected OutputStream getOutputStream() {
      return myOutputStream;
    }

    protected InputStream getInputStream() {
      return  myInputStream;
    }
  }
}
