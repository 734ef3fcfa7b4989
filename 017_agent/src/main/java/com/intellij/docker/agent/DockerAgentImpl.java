/*
 * Provides a Docker agent on top of the docker-java client. connect asks the daemon which API
 * version it supports, builds a client for that version, pings it and stores it; later calls read
 * the stored client. Most operations (listing, pulling, registry login, volume removal, CLI
 * parsing) run inside an ApiTaskBase tied to the stored error handler. Results are wrapped in
 * agent objects, each given a new DockerAgentContextImpl that reads the agent's fields when asked.
 * Nearly every operation goes through getDockerClient, so a successful connect must come first;
 * disconnect closes the log manager, event listener and client.
 */
package com.intellij.docker.agent;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.github.dockerjava.api.DockerClient;
import com.github.dockerjava.api.async.ResultCallback;
import com.github.dockerjava.api.command.ExecCreateCmd;
import com.github.dockerjava.api.command.ExecStartCmd;
import com.github.dockerjava.api.command.PullImageCmd;
import com.github.dockerjava.api.model.Bind;
import com.github.dockerjava.api.model.Container;
import com.github.dockerjava.api.model.Event;
import com.github.dockerjava.api.model.Image;
import com.github.dockerjava.core.DefaultDockerClientConfig;
import com.github.dockerjava.core.DockerClientConfig;
import com.github.dockerjava.core.DockerClientImpl;
import com.github.dockerjava.core.RemoteApiVersion;
import com.github.dockerjava.core.command.ExecCreateCmdImpl;
import com.github.dockerjava.core.command.ExecStartCmdImpl;
import com.github.dockerjava.jaxrs.JerseyDockerCmdExecFactory;
import com.intellij.docker.agent.auth.DockerClientConfigWithCustomAuth;
import com.intellij.docker.agent.cli.model.DockerRunCliParser;
import com.intellij.docker.agent.event.DockerEventImpl;
import com.intellij.docker.agent.events.DockerEvent;
import com.intellij.docker.agent.fix.FixedDockerCmdExecNettyFactoryCopyImpl;
import com.intellij.docker.agent.progress.PromisingSerializedItemsCallback;
import com.intellij.docker.agent.settings.DockerAgentContainerConfig;
import com.intellij.docker.agent.tty.ResizeContainerCmd;
import com.intellij.docker.agent.tty.ResizeContainerCmdImpl;
import com.intellij.docker.agent.tty.ResizeExecCmd;
import com.intellij.docker.agent.tty.ResizeExecCmdImpl;
import com.intellij.remoteServer.agent.util.CloudAgentErrorHandler;
import com.intellij.remoteServer.agent.util.CloudAgentLogger;
import com.intellij.remoteServer.agent.util.CloudAgentLoggingHandler;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ConnectException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.NotNull;

public class DockerAgentImpl implements DockerAgent {
  /**
   * connect's onError looks for this text in an error message and, when it is found, appends
   * HTTPS_ERROR_MESSAGE_HINT.
   */
  private static final String HTTPS_ERROR_MESSAGE = "https protocol is not supported";
  /**
   * imageRegistryAuth counts a login as successful only if the daemon's status equals this text
   * exactly.
   */
  private static final String REGISTRY_AUTH_SUCCESS = "Login Succeeded";
  private static final String HTTPS_ERROR_MESSAGE_HINT = "<br/>" +
                                                         "Please check if path to certificates folder is specified and correct.<br/>" +
                                                         "Please also note, you don't need to specify path to certificates folder if use " +
                                                         "unsecured http connection on Linux.";

  /**
   * getDockerHost rewrites these two prefixes to TCP_PROTOCOL_PREFIX and leaves any other scheme
   * as it is.
   */
  private static final String HTTP_PROTOCOL_PREFIX = "http://";
  private static final String HTTPS_PROTOCOL_PREFIX = "https://";
  private static final String TCP_PROTOCOL_PREFIX = "tcp://";

  private final DockerAgentLogManager myLogManager = new DockerAgentLogManager.Impl();

  /**
   * Null until connect finishes both pings; from then on it is shared by this agent and every
   * DockerAgentContextImpl.
   */
  private DockerAgentContext.DockerClientExt myClient;

  private CloudAgentLogger myLogger;
  private CloudAgentErrorHandler myErrorHandler;
  /**
   * Volatile so other threads see the flag, which connect sets only after myClient has been
   * assigned.
   */
  private volatile boolean myIsConnected;
  private AgentEventsListener myEventsListener;
  private AgentLogSettings myLogSettings;
  /**
   * Upper limit on the negotiated API version: a daemon that reports 1.41 gets a client built for
   * 1.40, while a daemon reporting 1.30 keeps 1.30.
   */
  private static final RemoteApiVersion MAX_DOCKER_JAVA_SUPPORTED = RemoteApiVersion.VERSION_1_40;

  /**
   * connect passes these settings to AgentLogConfigurator, so they only take effect if set before
   * connect is called.
   */
  public void setLogSettings(AgentLogSettings settings) {
    this.myLogSettings = settings;
  }

  /**
   * Stores the logger and error handler before the doNotConnect check, so an agent that never
   * connects still reports through them. No client is built in that case.
   */
  public void connect(DockerAgentConfig config, CloudAgentLogger logger, CloudAgentErrorHandler errorHandler) {
    myLogger = logger;
    myErrorHandler = errorHandler;
    if (config.isDoNotConnect()) {
      return;
    }
    new ApiTaskBase<Void>(errorHandler) {
      @Override
      protected Void doPerform() throws ApiTaskException {
        AgentLogConfigurator.configure(myLogSettings);
        // 1.24 is only the starting version for the probe; the probe's result replaces it.
        RemoteApiVersion remoteApiVersion = RemoteApiVersion.VERSION_1_24;
        // probe the daemon with an old API version to find out which version it actually supports
        try (var clientExtWithOldVersion = DockerClientExtImpl.buildClient(config, remoteApiVersion)) {
          var realClient = clientExtWithOldVersion.getDockerClient();
          realClient.pingCmd().exec();
          var actualVersion = realClient.versionCmd().exec();
          // The probe client is closed when its try block ends, and an IOException from that close
          // is turned into an ApiTaskException below.
          remoteApiVersion = RemoteApiVersion.parseConfig(actualVersion.getApiVersion());
          if (remoteApiVersion.isGreaterOrEqual(MAX_DOCKER_JAVA_SUPPORTED)) {
            remoteApiVersion = MAX_DOCKER_JAVA_SUPPORTED;
          }
        }
        catch (ConnectException e) {
          myLogger.debugEx(e);
          throw new ApiTaskException(
            MessageFormat.format("Cannot connect to the Docker daemon at {0}. Is the docker daemon running?", getDockerHost(config.getApiUrl()))
          );
        }
        catch (RuntimeException e) {
          // The netty transport hands a refused connect, or a socket file that is not there, on
          // inside a RuntimeException.
          if (!(e.getCause() instanceof ConnectException || e.getCause() instanceof FileNotFoundException)) {
            // Failures that are not connection failures propagate unchanged to ApiTaskBase.
            throw e;
          }
          myLogger.debugEx(e);
          throw new ApiTaskException(
            MessageFormat.format("Cannot connect to the Docker daemon at {0}. Is the docker daemon running?", getDockerHost(config.getApiUrl()))
          );
        }
        catch (IOException e) {
          throw new ApiTaskException(e);
        }

        // The probe client is not reused: this second client is built for the negotiated version
        // and must answer its own ping before it is kept.
        var clientExt = DockerClientExtImpl.buildClient(config, remoteApiVersion);
        try {
          clientExt.getDockerClient().pingCmd().exec();
        }
        catch (RuntimeException e) {
          try {
            // A client that fails its ping is closed so it is not left open. A failure while
            // closing is attached as suppressed, and the ping error is the one rethrown.
            clientExt.close();
          }
          catch (IOException closeError) {
            e.addSuppressed(closeError);
          }
          throw e;
        }

        // The client is assigned before the connected flag is set, so a reader that sees the flag
        // as true also finds a client.
        myClient = clientExt;
        myIsConnected = true;
        return null;
      }

      @Override
      protected void onError(String error) {
        if (error.contains(HTTPS_ERROR_MESSAGE)) {
          error += HTTPS_ERROR_MESSAGE_HINT;
        }

        super.onError(error);
      }
    }.perform();
  }

  private static String getDockerHost(String url) {
    if (url == null) {
      return null;
    }

    for (String prefix : new String[]{HTTP_PROTOCOL_PREFIX, HTTPS_PROTOCOL_PREFIX}) {
      if (url.startsWith(prefix)) {
        return TCP_PROTOCOL_PREFIX + url.substring(prefix.length());
      }
    }

    return url;
  }

  /**
   * TLS verification is on only for https URLs; http, tcp and socket URLs turn it off.
   */
  private static boolean isTlsVerifyEnabled(String url) {
    return url != null && url.startsWith(HTTPS_PROTOCOL_PREFIX);
  }

  /**
   * Clears the connected flag first, then disposes logs, stops the event stream and closes the
   * client. An IOException from closing the client is ignored so the teardown still completes.
   */
  public void disconnect() {
    myIsConnected = false;

    myLogManager.dispose();

    if (myEventsListener != null) {
      myEventsListener.close();
      // Clearing the field lets attachEventListener pass its assertion again after a reconnect.
      myEventsListener = null;
    }

    try {
      if (myClient != null) {
        myClient.close();
      }
    }
    catch (IOException ignore) {
      // disconnect anyway
    }
  }

  @Override
  public DockerClient getDockerClient() {
    return myClient.getDockerClient();
  }

  @Override
  public boolean isConnected() {
    return myIsConnected;
  }

  public void attachEventListener(@NotNull DockerEvent.Listener listener) {
    // Only one event listener is allowed per agent; closing it in disconnect makes room for a new
    // one.
    assert myEventsListener == null;

    myEventsListener = new AgentEventsListener(myLogger, listener);
    // Starts the daemon's event stream, which pushes each event to the listener asynchronously
    // until disconnect closes it.
    getDockerClient().eventsCmd().exec(myEventsListener);
  }

  @Override
  public DockerAgentApplication[] getApplications() {
    // Result order is fixed: all containers, including stopped ones, come first, followed by every
    // image.
    return new ApplicationsApiTaskBase() {
      @Override
      protected void collectApplications(List<DockerAgentApplication> result) {
        collectContainers(result);
        collectImages(result, null);
      }
    }.perform();
  }

  public DockerAgentApplication[] getImages(String label) {
    return new ApplicationsApiTaskBase() {
      @Override
      protected void collectApplications(List<DockerAgentApplication> result) {
        collectImages(result, label);
      }
    }.perform();
  }

  private void collectImages(List<DockerAgentApplication> result, String label) {
    var listImagesCmd = getDockerClient().listImagesCmd();
    // A null label lists every image; otherwise the daemon filters images by that label.
    if (label != null) {
      listImagesCmd.withLabelFilter(label);
    }

    List<Image> images = listImagesCmd.exec();
    for (Image image : images) {
      result.add(new DockerAgentImageImpl(new DockerAgentContextImpl(), image));
    }
  }

  public DockerAgentApplication[] getContainers() {
    return new ApplicationsApiTaskBase() {
      @Override
      protected void collectApplications(List<DockerAgentApplication> result) {
        collectContainers(result);
      }
    }.perform();
  }

  public DockerAgentNetwork[] getNetworks() {
    return new ApiTaskBase<DockerAgentNetwork[]>(myErrorHandler) {
      @Override
      protected DockerAgentNetwork[] doPerform() {
        return getDockerClient().listNetworksCmd().exec().stream()
          .map(network -> new DockerAgentNetworkImpl(new DockerAgentContextImpl(), network))
          .toArray(DockerAgentNetwork[]::new);
      }
    }.perform();
  }

  public DockerAgentVolume[] getVolumes() {
    return new ApiTaskBase<DockerAgentVolume[]>(myErrorHandler) {
      @Override
      protected DockerAgentVolume[] doPerform() {
        var volumes = getDockerClient().listVolumesCmd().exec().getVolumes();
        // The daemon can send no volume list; that case yields an empty array rather than an
        // error.
        return volumes == null ? new DockerAgentVolume[0] : volumes.stream()
          .map(volume -> new DockerAgentVolumeImpl(new DockerAgentContextImpl(), volume))
          .toArray(DockerAgentVolume[]::new);
      }
    }.perform();
  }

  /**
   * Finds a container by ID, including stopped ones, and returns it wrapped, or null when the
   * daemon reports no match.
   */
  public DockerAgentApplication findContainer(@NotNull String containerId) {
    return new ApiTaskBase<DockerAgentApplication>(myErrorHandler) {
      @Override
      protected DockerAgentApplication doPerform() {
        List<Container> containers = getDockerClient().listContainersCmd()
          .withShowAll(true)
          .withIdFilter(Collections.singletonList(containerId))
          .withLimit(1)
          .exec();
        return containers.isEmpty()
               ? null
               : new DockerAgentContainerImpl(new DockerAgentContextImpl(), containers.get(0));
      }
    }.perform();
  }

  private void collectContainers(List<DockerAgentApplication> result) {
    List<Container> containers = getDockerClient().listContainersCmd().withShowAll(true).exec();
    for (Container container : containers) {
      result.add(new DockerAgentContainerImpl(new DockerAgentContextImpl(), container));
    }
  }

  public void removeVolume(String volumeName) {
    new ApiTaskBase<Void>(myErrorHandler) {
      @Override
      protected Void doPerform() {
        getDockerClient().removeVolumeCmd(volumeName).exec();
        return null;
      }
    }.perform();
  }

  /**
   * Inner class, so it captures myErrorHandler when constructed; subclasses only fill the list and
   * never build the array themselves.
   */
  private abstract class ApplicationsApiTaskBase extends ApiTaskBase<DockerAgentApplication[]> {
    ApplicationsApiTaskBase() {
      super(myErrorHandler);
    }

    @Override
    protected DockerAgentApplication[] doPerform() throws IOException, ApiTaskException {
      List<DockerAgentApplication> result = new ArrayList<>();
      collectApplications(result);

      return result.toArray(DockerAgentApplication.EMPTY_ARRAY);
    }

    protected abstract void collectApplications(List<DockerAgentApplication> result);
  }

  /**
   * Appends the items sorted and without duplicates, separated by ", ". For example {"b", "a",
   * "b"} gives "a, b". A null array appends "<unknown>" instead, and an empty array appends
   * nothing.
   */
  static StringBuilder appendAll(StringBuilder builder, String... items) {
    if (items == null) {
      builder.append("<unknown>");
      return builder;
    }

    boolean first = true;
    SortedSet<String> sortedItems = new TreeSet<>(Arrays.asList(items));
    for (String item : sortedItems) {
      if (first) {
        first = false;
      }
      else {
        builder.append(", ");
      }
      builder.append(item);
    }
    return builder;
  }

  /**
   * The callback given to exec is also the value returned, so the caller receives the running pull
   * as an OngoingProcess and progress goes to progressCallback.
   */
  public OngoingProcess pullImage(final DockerAgentRepositoryConfig repositoryConfig, final DockerAgentProgressCallback progressCallback) {
    return new ApiTaskBase<PullImageResultCallbackImpl>(myErrorHandler) {
      @Override
      protected PullImageResultCallbackImpl doPerform() {
        var pullImageCmd = preparePullImageCmd(repositoryConfig);
        return pullImageCmd.exec(new PullImageResultCallbackImpl(progressCallback, myLogger));
      }
    }.perform();
  }


  /**
   * Errors are not thrown: preparing or starting the pull completes the future exceptionally. The
   * future is completed with the queue by PromisingSerializedItemsCallback.
   */
  public @NotNull CompletableFuture<BlockingQueue<byte[]>> asyncPullImage(DockerAgentRepositoryConfig repositoryConfig) {
    var result = new CompletableFuture<BlockingQueue<byte[]>>();
    try (final var cmd = preparePullImageCmd(repositoryConfig)) {
      cmd.exec(new PromisingSerializedItemsCallback<>(result));
    }
    catch (Exception e) {
      result.completeExceptionally(e);
    }

    return result;
  }

  public @NotNull DockerImageBuilder createImageBuilder() {
    return new DockerAgentImageBuilderImpl(getDockerClient());
  }

  /**
   * Builds the pull command without running it, and is shared by the sync and async pull paths.
   */
  PullImageCmd preparePullImageCmd(DockerAgentRepositoryConfig repositoryConfig) {
    var pullImageCmd = getDockerClient().pullImageCmd(repositoryConfig.getQualifiedRepository());

    var customAuthConfig = repositoryConfig.getAuthConfig();
    if (customAuthConfig != null) {
      // Only a configured auth config is attached, wrapped in AuthConfigEx; otherwise the command
      // keeps docker-java's default auth handling.
      pullImageCmd.withAuthConfig(new AuthConfigEx(customAuthConfig));
    }

    var tag = repositoryConfig.getTag();
    if (tag == null) {
      // A repository without a tag pulls "latest", as the docker CLI does.
      tag = "latest";
    }

    pullImageCmd.withTag(tag);
    return pullImageCmd;
  }

  public void imageRegistryAuth(final DockerAuthConfig authConfig) {
    new ApiTaskBase<Void>(myErrorHandler) {
      @Override
      protected Void doPerform() throws ApiTaskException {
        var authResponse = getDockerClient().authCmd().withAuthConfig(new AuthConfigEx(authConfig)).exec();

        var status = authResponse.getStatus();
        if (!REGISTRY_AUTH_SUCCESS.equals(status)) {
          // The daemon's status text, whatever it says, becomes the error reported through the
          // error handler.
          throw new ApiTaskException(status);
        }
        return null;
      }
    }.perform();
  }

  @Override
  public DockerAgentContainerConfig parseCliOptions(final DockerParseCliConfig parseCliConfig, final DockerAgentPathMapper pathMapper) {
    return new ApiTaskBase<DockerAgentContainerConfig>(myErrorHandler) {
      @Override
      protected DockerAgentContainerConfig doPerform() throws IOException, ApiTaskException {
        // Parses docker run options into a create-container config, rewrites its bind paths
        // through the path mapper, and writes the config as indented JSON to the requested file.
        final CreateContainerCmdConfig cmd = new CreateContainerCmdConfig();
        new DockerRunCliParser().parse(cmd, parseCliConfig.getCliOptions());
        DockerAgentContainerConfig result = new DockerAgentContainerConfigImpl(cmd);
        final VolumeMapper volumeMapper = new VolumeMapper(pathMapper);
        new NotNullSetter<Bind[]>(){
          @Override
          protected void doSet(Bind[] value) {
            // doSet receives the parsed binds; collapsePath rewrites their paths through the
            // DockerAgentPathMapper before they are stored back in cmd.
            cmd.withBinds(volumeMapper.collapsePath(value));
          }
        }.set(cmd.getBinds());
        ObjectMapper objectMapper = new ObjectMapper();
        // NON_DEFAULT drops properties that hold default values, so the JSON contains only the
        // options that were actually set.
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_DEFAULT);
        // docker-java writes each volume as an empty object.
        objectMapper.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
        objectMapper.writer().with(SerializationFeature.INDENT_OUTPUT).writeValue(new File(parseCliConfig.getJsonPath()), cmd);
        return result;
      }
    }.perform();
  }

  public DockerAgentDeployment createDeployment(@NotNull DockerAgentDeploymentConfig config,
                                                @NotNull CloudAgentLoggingHandler loggingHandler,
                                                @NotNull DockerAgentPathMapper pathMapper) {
    return new DockerAgentDeploymentImpl(new DockerAgentContextImpl(), config, loggingHandler, pathMapper);
  }

  /**
   * Getters read the agent's fields at call time, so objects made by this agent see a client or
   * logger assigned after they were created.
   */
  private class DockerAgentContextImpl implements DockerAgentContext {
    @Override
    public DockerAgent getAgent() {
      return DockerAgentImpl.this;
    }

    @Override
    public DockerClientExt getClientExt() {
      return myClient;
    }

    @Override
    public DockerClient getClient() {
      return myClient.getDockerClient();
    }

    @Override
    public CloudAgentErrorHandler getErrorHandler() {
      return myErrorHandler;
    }

    @Override
    public DockerAgentLogManager getLogManager() {
      return myLogManager;
    }

    @Override
    public CloudAgentLogger getLogger() {
      return myLogger;
    }
  }

  /**
   * Holds two command transports for the same daemon: the netty-based factory runs the main
   * DockerClient and the resize commands, and the Jersey factory runs only the exec create/start
   * commands returned here. close shuts down both.
   */
  private static class DockerClientExtImpl implements DockerAgentContext.DockerClientExt {

    private final FixedDockerCmdExecNettyFactoryCopyImpl myMainExecFactory;
    private final JerseyDockerCmdExecFactory myJerseyExecFactory;

    private final DockerClient myDockerClient;

    private static DockerAgentContext.DockerClientExt buildClient(@NotNull final DockerAgentConfig config,
                                               @NotNull final RemoteApiVersion remoteApiVersion) {

      DefaultDockerClientConfig.Builder builder;
      try {
        // createDefaultConfigBuilder reads defaults from the environment and system properties;
        // the host, TLS, certificate and version values set below replace them.
        builder = DefaultDockerClientConfig.createDefaultConfigBuilder();
      }
      catch (NullPointerException | IllegalArgumentException e) {
        // fall back to an empty builder when the default configuration cannot be created
        builder = new DefaultDockerClientConfig.Builder();
      }
      var defaultConfig = builder.withDockerHost(getDockerHost(config.getApiUrl()))
        .withDockerTlsVerify(isTlsVerifyEnabled(config.getApiUrl()))
        .withDockerCertPath(config.getCertificatesPath())
        .withApiVersion(remoteApiVersion)
        .build();

      // The finished config is wrapped in DockerClientConfigWithCustomAuth before the client and
      // the Jersey factory are built from it.
      DockerClientConfig decoratedConfig = new DockerClientConfigWithCustomAuth(defaultConfig);
      return new DockerClientExtImpl(decoratedConfig);
    }

    private DockerClientExtImpl(@NotNull DockerClientConfig config) {
      // Keeps a private copy of the config's mapper so later changes to the shared one do not
      // reach it.
      myObjectMapper = config.getObjectMapper().copy();

      myMainExecFactory = new FixedDockerCmdExecNettyFactoryCopyImpl();
      myJerseyExecFactory = new JerseyDockerCmdExecFactory();
      myDockerClient = DockerClientImpl.getInstance(config)
        .withDockerCmdExecFactory(myMainExecFactory);

      // The Jersey factory is initialised with the same config, so exec commands reach the same
      // host with the same TLS settings and API version.
      myJerseyExecFactory.init(config);
    }

    @Override
    public @NotNull ObjectMapper getObjectMapper() {
      // Returns a new copy each call, so callers may change it without affecting this client or
      // one another.
      return myObjectMapper.copy();
    }

    private final ObjectMapper myObjectMapper;

    @Override
    public @NotNull DockerClient getDockerClient() {
      return myDockerClient;
    }

    @Override
    public ExecStartCmd jerseyExecStartCmd(String execId) {
      return new ExecStartCmdImpl(myJerseyExecFactory.createExecStartCmdExec(), execId);
    }

    @Override
    public ExecCreateCmd jerseyExecCreateCmd(String containerId) {
      return new ExecCreateCmdImpl(myJerseyExecFactory.createExecCmdExec(), containerId);
    }

    @Override
    public @NotNull ResizeExecCmd resizeExecCmd() {
      return new ResizeExecCmdImpl(myMainExecFactory.createResizeExecCmdExec());
    }

    @Override
    public @NotNull ResizeContainerCmd resizeContainerCmd() {
      return new ResizeContainerCmdImpl(myMainExecFactory.createResizeContainerCmdExec());
    }

    @Override
    public void close() throws IOException {
      // The DockerClient is closed first; if that throws, the Jersey factory is not closed.
      myDockerClient.close();
      myJerseyExecFactory.close();
    }
  }

  /**
   * Passes daemon events to the DockerEvent listener and keeps the stream's Closeable so
   * disconnect can stop the stream.
   */
  private static class AgentEventsListener implements ResultCallback<Event> {
    private final CloudAgentLogger myLogger;
    private final DockerEvent.Listener myListener;

    private Closeable myCloseable;

    AgentEventsListener(CloudAgentLogger logger, DockerEvent.Listener realListener) {
      myLogger = logger;
      myListener = realListener;
    }

    @Override
    public void onStart(Closeable closeable) {
      // Called when the stream starts; the stored handle is what closeNettyChannel closes.
      myCloseable = closeable;
    }

    @Override
    public void onNext(Event event) {
      // Null events are dropped; every other event is wrapped in DockerEventImpl before the
      // listener gets it.
      if (event != null) myListener.onDockerEvent(new DockerEventImpl(event));
    }

    @Override
    public void onComplete() {
      //no op
    }

    @Override
    public void onError(Throwable throwable) {
      // Stream errors are only logged. A Throwable that is not an Exception is wrapped because
      // debugEx takes an Exception.
      myLogger.debugEx(throwable instanceof Exception ? (Exception)throwable : new Exception(throwable));
    }

    @Override
    public void close() {
      closeNettyChannel();
    }

    void closeNettyChannel() {
      if (myCloseable != null) {
        try {
          myCloseable.close();
        }
        catch (IOException e) {
          myLogger.debugEx(e);
        }
      }
      // Cleared even when close fails, so a second close does nothing.
      myCloseable = null;
    }
  }
}
