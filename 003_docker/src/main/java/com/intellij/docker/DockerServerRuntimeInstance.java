/*
 * Connects the IDE's remote-server framework to a Docker engine through an agent, and reports the
 * engine's containers and images as deployments. `connect` runs a connector; on success it
 * registers with the runtimes manager to get a runtimes cache, listens for engine events, and only
 * then reports the connection. `myRuntimesCache` is non-null from that point until `disconnect`.
 * `deploy`, `getApplications` and `findRuntimeLater` read it, so they need a live connection. A
 * token-based modification tracker is bumped by engine events, deploys, compose-file sync, connect
 * and disconnect. `computeDeployments` uses it to decide when to reset the Docker service view.
 */
package com.intellij.docker;

import com.intellij.docker.agent.DockerAgent;
import com.intellij.docker.agent.DockerAgentApplication;
import com.intellij.docker.agent.DockerAgentPathMapper;
import com.intellij.docker.agent.DockerAgentProgressCallback;
import com.intellij.docker.agent.DockerAgentRepositoryConfig;
import com.intellij.docker.agent.DockerParseCliConfig;
import com.intellij.docker.agent.events.DockerEvent;
import com.intellij.docker.before.DockerBeforeRunEnabler;
import com.intellij.docker.cli.DockerParseCliCallback;
import com.intellij.docker.compose.ComposeFilesSynchronizedWithServiceView;
import com.intellij.docker.deploymentSource.DockerComposeDeploymentSourceType;
import com.intellij.docker.deploymentSource.DockerSingletonDeploymentSourceType;
import com.intellij.docker.registry.DockerAgentRepositoryConfigImpl;
import com.intellij.docker.registry.DockerRegistryConfiguration;
import com.intellij.docker.registry.DockerRepositoryModel;
import com.intellij.docker.registry.RegistryAuthCallback;
import com.intellij.docker.registry.RegistryRuntimeTask;
import com.intellij.docker.runtimes.ComposeDeploymentRuntime;
import com.intellij.docker.runtimes.DockerDeployer;
import com.intellij.docker.runtimes.DockerDeployingDeploymentRuntime;
import com.intellij.docker.runtimes.DockerPhysicalRuntime;
import com.intellij.docker.runtimes.DockerRuntimeBase;
import com.intellij.docker.runtimes.DockerRuntimesCache;
import com.intellij.docker.runtimes.DockerRuntimesManagerImpl;
import com.intellij.docker.runtimes.DockerRuntimesManagerService;
import com.intellij.docker.ui.utils.DockerUiUtilsKt;
import com.intellij.docker.utils.ExternalToolException;
import com.intellij.docker.view.DockerServiceViewContributor;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.services.ServiceEventListener;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.SimpleModificationTracker;
import com.intellij.remoteServer.configuration.RemoteServer;
import com.intellij.remoteServer.configuration.RemoteServersManager;
import com.intellij.remoteServer.configuration.deployment.DeploymentSource;
import com.intellij.remoteServer.configuration.deployment.DeploymentSourceType;
import com.intellij.remoteServer.runtime.ConnectionStatus;
import com.intellij.remoteServer.runtime.Deployment;
import com.intellij.remoteServer.runtime.ServerConnection;
import com.intellij.remoteServer.runtime.ServerConnectionManager;
import com.intellij.remoteServer.runtime.ServerConnector;
import com.intellij.remoteServer.runtime.ServerTaskExecutor;
import com.intellij.remoteServer.runtime.deployment.DeploymentLogManager;
import com.intellij.remoteServer.runtime.deployment.DeploymentRuntime;
import com.intellij.remoteServer.runtime.deployment.DeploymentTask;
import com.intellij.remoteServer.runtime.deployment.ServerRuntimeInstance;
import com.intellij.remoteServer.util.AgentTaskExecutor;
import com.intellij.remoteServer.util.CloudApplicationRuntime;
import com.intellij.remoteServer.util.ServerRuntimeException;
import com.intellij.util.ParameterizedRunnable;
import com.intellij.util.concurrency.SequentialTaskExecutor;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.messages.MessageBusConnection;
import com.intellij.util.messages.Topic;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class DockerServerRuntimeInstance extends ServerRuntimeInstance<DockerDeploymentConfiguration> {

  /**
   * Carries every engine event to application-wide listeners; `onDockerEvent` publishes here
   * synchronously, and only while connected.
   */
  public static final Topic<DockerServerListener> EVENTS_TOPIC = new Topic<>(DockerServerListener.class);

  private static final Logger LOG = Logger.getInstance(DockerServerRuntimeInstance.class);
  /**
   * Assigned in the connect success callback and cleared in `disconnect`; `isConnected` is simply
   * a non-null check on this field.
   */
  private DockerRuntimesCache myRuntimesCache;
  private final DockerCloudConfiguration myConfiguration;
  private final DockerAgent myDockerAgent;
  private final ServerTaskExecutor myServerTaskExecutor;
  private final AgentTaskExecutor myAgentTaskExecutor;
  /**
   * Counts consecutive `getApplications` calls whose agent listing came back null; any non-null
   * listing resets it to zero.
   */
  private final AtomicInteger myConsecutiveErrorsCount = new AtomicInteger();
  private final TokenModificationTracker myModificationTracker = new TokenModificationTracker();
  /**
   * Remembers the tracker count seen by the last `computeDeployments`, so that call can tell
   * whether anything changed since.
   */
  private final TokenModificationTracker.Token myApplicationsMayChangeToken = myModificationTracker.createToken();
  /**
   * Application-level bus connection, used only for the compose-sync subscription and closed in
   * `disconnect`.
   */
  private final MessageBusConnection myMessageBusConnection = ApplicationManager.getApplication().getMessageBus().connect();
  /**
   * Sequential executor: queued `computeDeployments` bodies run one at a time, in submission
   * order, off the caller's thread; it is shut down in `disconnect`.
   */
  private final ExecutorService myUpdatesExecutor;

  public DockerServerRuntimeInstance(@NotNull DockerCloudConfiguration configuration, @NotNull ServerTaskExecutor serverTaskExecutor) {
    this.myConfiguration = configuration;
    this.myDockerAgent = DockerAgent.createInstance();
    this.myServerTaskExecutor = serverTaskExecutor;
    this.myAgentTaskExecutor = new AgentTaskExecutor();
    myUpdatesExecutor =
      SequentialTaskExecutor.createSequentialApplicationPoolExecutor("DockerServerRuntimeInstance updates pool");

    // A compose-file sync counts as a change, so the next `computeDeployments` resets the service
    // view.
    myMessageBusConnection.subscribe(ComposeFilesSynchronizedWithServiceView.TOPIC, myModificationTracker::markChanged);
  }

  public DockerCloudConfiguration getConfiguration() {
    return this.myConfiguration;
  }

  /** The id of the server this runtime connects: the id its server runtime goes by in the split-mode view. */
  public java.util.UUID getUniqueId() {
    // Matches by object identity with this instance's configuration, not by equality; null is
    // returned when no registered Docker server holds this exact configuration object.
    for (RemoteServer<DockerCloudConfiguration> server : RemoteServersManager.getInstance().getServers(DockerCloudType.getInstance())) {
      if (server.getConfiguration() == myConfiguration) return server.getUniqueId();
    }
    return null;
  }

  public AgentTaskExecutor getAgentTaskExecutor() {
    return myAgentTaskExecutor;
  }

  public ServerTaskExecutor getTaskExecutor() {
    return this.myServerTaskExecutor;
  }

  public DockerAgent getAgent() {
    return this.myDockerAgent;
  }

  @Override
  public void computeDeployments(@NotNull ComputeDeploymentsCallback callback) {
    // The whole listing runs on the updates executor. Any exception, including a
    // `ServerRuntimeException` from `getApplications`, is reported through `errorOccurred` with
    // its message, and no reset is done.
    myUpdatesExecutor.execute(() -> {
      try {
        // The token is read before listing, so a change that lands during the listing is reported
        // on the next call rather than lost.
        boolean hasActualChanges = myModificationTracker.checkAndUpdateToken(myApplicationsMayChangeToken);

        for (CloudApplicationRuntime application : getApplications()) {
          Deployment deployment = callback.addDeployment(application.getApplicationName(), application, application.getStatus(),
                                                         application.getStatusText());
          // Each runtime keeps the Deployment model the framework created for it.
          application.setDeploymentModel(deployment);
        }
        callback.succeeded();
        // The YAML counter call comes first in the `||`, so its counter is updated on every pass
        // even when the token already shows changes; the view is reset only after the callback
        // succeeded.
        if (YamlFilesModificationManager.getInstance().compareAndUpdateModificationCounter() || hasActualChanges) {
          resetServiceViewContributor();
        }
      }
      catch (Exception e) {
        callback.errorOccurred(e.getMessage());
      }
    });
  }

  @Override
  public void connect(ServerConnector.ConnectionCallback<DockerDeploymentConfiguration> callback) {
    // With connecting disabled, the call reports connected without a runtimes cache, so
    // cache-dependent methods are not usable in this mode.
    if (myConfiguration.isDoNotConnect()) {
      // Only parses CLI options: the agent keeps the error handler and reaches no engine.
      myDockerAgent.connect(myConfiguration, null, myAgentTaskExecutor);
      callback.connected(this);
      return;
    }
    try {
      // A stale agent log is removed before each real connection; failing to remove it is only
      // logged and never stops the connect.
      cleanupDockerLog();
    }
    catch (Exception e) {
      LOG.warn(e);
    }

    try {
      final DockerAgentConnector connector = new DockerAgentConnector(myConfiguration, myDockerAgent, myAgentTaskExecutor);
      connector.connect(() -> {
        // The cache is set before the event listener is attached, because `onDockerEvent`
        // publishes only once `isConnected` is true.
        myRuntimesCache = getRuntimesManager().serverConnected(this);
        myModificationTracker.markChanged();
        getAgent().attachEventListener(this::onDockerEvent);
        callback.connected(this);
      }, er -> callback.errorOccurred(er));
    }
    catch (ExternalToolException ex) {
      // Connector setup errors raised synchronously reach the caller as a connection error rather
      // than an exception.
      callback.errorOccurred(ex.getMessage());
    }
  }

  private static void cleanupDockerLog() throws IOException {
    File oldLogFile = Path.of(PathManager.getLogPath(), "docker.log").toFile();
    // Only an existing regular file is deleted; a failed delete is logged, not thrown.
    if (oldLogFile.exists() && oldLogFile.isFile() && !oldLogFile.delete()) {
      LOG.warn("Cannot cleanup old agent log file at " + oldLogFile.getAbsolutePath());
    }
  }

  @Override
  public void deploy(@NotNull final DeploymentTask<DockerDeploymentConfiguration> task,
                     @NotNull final DeploymentLogManager logManager,
                     @NotNull final DeploymentOperationCallback _callback) {
    final ExecutionEnvironment environment = task.getExecutionEnvironment();
    // A completion promise exists only for Docker before-run environments; for other runs it stays
    // null and the wrapper skips it.
    final CompletableFuture<DeploymentRuntime> runtimePromise = DockerBeforeRunEnabler.isDockerBeforeRun(environment) ?
                                                                DockerBeforeRunEnabler.getDeploymentPromise(environment) : null;
    // Every outcome goes through the wrapper, so the before-run promise, the deploy log and the
    // tracker stay in step with the real callback.
    final CallbackWrapper callback = new CallbackWrapper(_callback, runtimePromise, logManager);
    getTaskExecutor().submit(() -> {
      final DockerSingletonDeploymentSourceType sourceType = ((DockerSingletonDeploymentSourceType)task.getSource().getType());

      // Compose sources go to a compose runtime built from the cache; every other source goes to a
      // deployer, with the name from the source type.
      if (sourceType instanceof DockerComposeDeploymentSourceType) {
        ComposeDeploymentRuntime composeDeploymentRuntime = myRuntimesCache.createComposeRuntime(task);
        composeDeploymentRuntime.deploy(callback, task.getConfiguration().isBuildKitEnabledForCompose());
      }
      else {
        String displayName = sourceType.getPresentableDeploymentName(task.getConfiguration(), null);
        DockerDeployer deployer = myRuntimesCache.createDeployer(task);
        deployer.deploy(callback, logManager, displayName, task.getConfiguration().isBuildKitEnabled());
      }
      // Marked after the deploy call returns, in addition to the wrapper's marks on success or
      // error.
      myModificationTracker.markChanged();
    }, callback);
  }

  @Override
  public void disconnect() {
    // Order matters: updates stop and the bus subscription ends first. Then the manager is told,
    // and the cache is cleared so engine events stop being published. The agent disconnect itself
    // is queued on the task executor and does not block.
    myUpdatesExecutor.shutdown();
    myMessageBusConnection.disconnect();
    getRuntimesManager().serverDisconnected(this);
    myRuntimesCache = null;
    myModificationTracker.markChanged();
    getTaskExecutor().submit(() -> getAgent().disconnect());
  }

  private boolean isConnected() {
    return myRuntimesCache != null;
  }

  private void onDockerEvent(DockerEvent agentEvent) {
    // Every event marks a change, even after disconnect; only the publication depends on the
    // connection.
    myModificationTracker.markChanged();
    if (isConnected()) {
      ApplicationManager.getApplication().getMessageBus().syncPublisher(EVENTS_TOPIC).onDockerEvent(this, agentEvent);
    }
  }

  @Override
  public @NotNull String getDeploymentName(@NotNull DeploymentSource source, @NotNull DockerDeploymentConfiguration configuration) {
    return doGetDeploymentName(null, source, configuration);
  }

  @Override
  public @NotNull String getRuntimeDeploymentName(@NotNull DeploymentRuntime deploymentRuntime,
                                                  @NotNull DeploymentSource source,
                                                  @NotNull DockerDeploymentConfiguration configuration) {
    return doGetDeploymentName((DockerRuntimeBase)deploymentRuntime, source, configuration);
  }

  /**
   * Picks the name three ways. A compose source with a runtime uses the runtime's application
   * name. Any other singleton source uses its type's presentable name. Any other source type uses
   * the container-name piece built from the configuration.
   */
  @Nls
  private static String doGetDeploymentName(@Nullable DockerRuntimeBase applicationRuntime,
                                            @NotNull DeploymentSource source,
                                            @NotNull DockerDeploymentConfiguration configuration) {
    DeploymentSourceType<?> type = source.getType();
    if (type instanceof DockerSingletonDeploymentSourceType) {
      if (type instanceof DockerComposeDeploymentSourceType && applicationRuntime != null) {
        return DockerUiUtilsKt.asNlsSafe(applicationRuntime.getApplicationName());
      }
      else {
        return ((DockerSingletonDeploymentSourceType)type).getPresentableDeploymentName(configuration, applicationRuntime);
      }
    }
    else {
      return DockerSingletonDeploymentSourceType.getPresentableContainerNamePiece(configuration, applicationRuntime);
    }
  }

  public void parseCliOptions(DockerParseCliConfig parseCliConfig, DockerAgentPathMapper pathMapper, DockerParseCliCallback callback) {
    // The agent call runs inside the agent executor, nested in a task-executor job; its result
    // goes straight to `callback.succeeded`, and the same callback is also handed to `submit`.
    getTaskExecutor().submit(() -> callback.succeeded(getAgentTaskExecutor().execute(() -> getAgent().parseCliOptions(parseCliConfig, pathMapper))),
                             callback);
  }

  public void pullImage(final DockerRepositoryModel repositoryModel, ParameterizedRunnable<String> onSuccess) {
    final DockerAgentRepositoryConfig repositoryConfig = new DockerAgentRepositoryConfigImpl(repositoryModel);
    // The tag is computed once and reused in the progress title, the success text and the value
    // passed to `onSuccess`.
    final String qualifiedTag = repositoryConfig.getQualifiedTag();

    new RegistryRuntimeTask() {
      @Override
      protected void doPerform(DockerAgentProgressCallback progressCallback) {
        getAgent().pullImage(repositoryConfig, progressCallback);
      }

      @Override
      protected void succeeded() {
        // The agent reports on the engine connection's own thread; the caller's refresh needs that thread free.
        ApplicationManager.getApplication().executeOnPooledThread(() -> onSuccess.run(qualifiedTag));
      }
    }.perform(getTaskExecutor(), getAgentTaskExecutor(),
              "Pulling " + qualifiedTag,
              qualifiedTag + " pulled successfully");
  }

  public void imageRegistryAuth(DockerRegistryConfiguration registry, RegistryAuthCallback callback) {
    // Only `ServerRuntimeException` is turned into `errorOccurred`; the agent call returns null
    // solely because `execute` expects a value.
    getTaskExecutor().submit(() -> {
      try {
        getAgentTaskExecutor().execute(() -> {
          this.getAgent().imageRegistryAuth(registry.getAuthConfig());
          return null;
        });
        callback.succeeded();
      }
      catch (ServerRuntimeException e) {
        callback.errorOccurred(e.getMessage());
      }
    });
  }

  public List<CloudApplicationRuntime> getApplications() throws ServerRuntimeException {
    // Example: five null listings in a row leave the count at 5 and only empty the list; the sixth
    // makes it 6, which exceeds 5, so a disconnect is scheduled and the count restarts at 0.
    final int THRESHOLD = 5;
    return getAgentTaskExecutor().execute(() -> {
      DockerAgentApplication[] agentApps = this.getAgent().getApplications();
      if (agentApps != null) {
        myConsecutiveErrorsCount.set(0);
      }
      else {
        if (myConsecutiveErrorsCount.incrementAndGet() > THRESHOLD) {
          // Too many failures in a row: drop the connection
          agentApps = DockerAgentApplication.EMPTY_ARRAY;
          requestDisconnectLater();
          myConsecutiveErrorsCount.set(0);
        }
        else {
          // A failed listing is treated as no applications, so the cache refresh below empties the
          // structure instead of failing.
          agentApps = DockerAgentApplication.EMPTY_ARRAY;
        }
      }
      // Reads the cache directly, so this needs a connected instance.
      return myRuntimesCache.refreshStructure(agentApps);
    });
  }

  private void requestDisconnectLater() {
    // Deferred to the write thread, so the disconnect does not run inside the agent executor call
    // that requested it.
    ApplicationManager.getApplication().invokeLaterOnWriteThread(() -> {
      RemoteServer<?> server = ContainerUtil.find(
        RemoteServersManager.getInstance().getServers(DockerCloudType.getInstance()),
        r -> r.getConfiguration() == getConfiguration());
      if (server != null) {
        ServerConnection<?> connection = ServerConnectionManager.getInstance().getConnection(server);
        // Only a connection that is still CONNECTED is closed, so repeated requests after a
        // disconnect do nothing.
        if (connection != null && connection.getStatus() == ConnectionStatus.CONNECTED) {
          connection.disconnect();
        }
      }
    });
  }

  public @NotNull CompletableFuture<DockerPhysicalRuntime> findRuntimeLater(@NotNull String id, boolean containerNotImage) {
    // Returned at once; completed later with the runtime or with null when nothing matches, and
    // exceptionally only on `ServerRuntimeException`.
    var promise = new CompletableFuture<DockerPhysicalRuntime>();

    getTaskExecutor().submit(() -> {
      try {
        DockerPhysicalRuntime result = getAgentTaskExecutor().execute(() -> {
          DockerAgentApplication app;
          // Containers are looked up by id through the agent; images are scanned and matched on
          // image id ignoring case, taking the first hit.
          if (containerNotImage) {
            app = getAgent().findContainer(id);
          }
          else {
            app = Stream.of(getAgent().getImages(null)).filter(image -> id.equalsIgnoreCase(image.getImageId())).findFirst().orElse(null);
          }
          return app == null ? null : myRuntimesCache.createRuntimeForExternalUse(app);
        });
        promise.complete(result);
      }
      catch (ServerRuntimeException e) {
        promise.completeExceptionally(e);
      }
    });

    return promise;
  }

  @Override
  public String toString() {
    // Built from the class name and identity hash only, so two instances with the same
    // configuration still print differently.
    return getClass().getSimpleName() + '@' + Integer.toHexString(System.identityHashCode(this));
  }

  @NotNull
  private DockerRuntimesManagerImpl getRuntimesManager() {
    // The manager is looked up per configuration and cast to the implementation type, whose
    // connect and disconnect hooks this class calls.
    return (DockerRuntimesManagerImpl)DockerRuntimesManagerService.getInstance().findOrCreateManagerFor(getConfiguration());
  }

  /**
   * Publishes a reset for the Docker service-view contributor synchronously on the application
   * bus.
   */
  private static void resetServiceViewContributor() {
    final ServiceEventListener.ServiceEvent serviceEvent =
      ServiceEventListener.ServiceEvent.createResetEvent(DockerServiceViewContributor.class);
    ApplicationManager.getApplication().getMessageBus().syncPublisher(ServiceEventListener.TOPIC).handle(serviceEvent);
  }

  /**
   * Subscriber contract for `EVENTS_TOPIC`, receiving the instance that produced each engine
   * event.
   */
  public interface DockerServerListener {
    void onDockerEvent(@NotNull DockerServerRuntimeInstance server, @NotNull DockerEvent event);
  }

  /**
   * Decorates the framework callback. It mirrors the deploy pipe into the deployment log and
   * completes the before-run promise. It marks the tracker on each outcome and resets the service
   * view once the deploy has started.
   */
  private class CallbackWrapper implements DeploymentOperationCallback {
    private final DeploymentOperationCallback myRealCallback;
    @Nullable
    private final CompletableFuture<DeploymentRuntime> myPromise;
    private final DeploymentLogManager myLogManager;

    CallbackWrapper(@NotNull DeploymentOperationCallback callback, @Nullable CompletableFuture<DeploymentRuntime> promise,
                    @NotNull DeploymentLogManager logManager) {
      myRealCallback = callback;
      myPromise = promise;
      myLogManager = logManager;
    }

    @Override
    public void started(@NotNull DeploymentRuntime deploymentRuntime) {
      // The deployment's log shows what the deploy writes to its pipe, from the start.
      if (deploymentRuntime instanceof DockerDeployingDeploymentRuntime) {
        ((DockerDeployingDeploymentRuntime)deploymentRuntime).getDeployLogPipe().addView(new OutputStream() {
          @Override
          public void write(int b) {
            // Single bytes go through the array path, so every write reaches the log handler the
            // same way.
            write(new byte[]{(byte)b}, 0, 1);
          }

          @Override
          public void write(byte @NotNull [] bytes, int offset, int length) {
            // Each chunk is decoded as UTF-8 on its own and printed to the main log handler.
            myLogManager.getMainLoggingHandler().print(new String(bytes, offset, length, StandardCharsets.UTF_8));
          }
        });
      }
      // The real callback is told only after the pipe view is attached, and the service view is
      // reset after that.
      myRealCallback.started(deploymentRuntime);
      resetServiceViewContributor();
    }

    @Override
    public Deployment succeeded(@NotNull DeploymentRuntime deploymentRuntime) {
      if (myPromise != null) {
        // Completed before the real callback, so a before-run waiter gets the runtime as soon as
        // it succeeds.
        myPromise.complete(deploymentRuntime);
      }
      Deployment deployment = myRealCallback.succeeded(deploymentRuntime);
      myModificationTracker.markChanged();
      return deployment;
    }

    @Override
    public void errorOccurred(@NotNull @Nls String errorMessage) {
      if (myPromise != null) {
        // The message is wrapped in an `ExecutionException` so the before-run waiter fails with
        // it.
        myPromise.completeExceptionally(new ExecutionException(errorMessage));
      }
      myRealCallback.errorOccurred(errorMessage);
      myModificationTracker.markChanged();
    }

    @Override
    public void errorOccurred(@NotNull @Nls String errorMessage, DeploymentRuntime failedDeployment) {
      if (myPromise != null) {
        myPromise.completeExceptionally(new ExecutionException(errorMessage));
      }
      myRealCallback.errorOccurred(errorMessage, failedDeployment);
      myModificationTracker.markChanged();
    }
  }

  /**
   * One shared counter with any number of tokens. Each token keeps the count it last saw, and
   * checking returns whether the counter moved since that check, then records the new count.
   */
  public static class TokenModificationTracker {
    private final SimpleModificationTracker myTracker = new SimpleModificationTracker();

    /**
     * Private, yet the enclosing class calls it, which nested-class access allows.
     */
    private void markChanged() {
      myTracker.incModificationCount();
    }

    public Token createToken() {
      return new Token();
    }

    public boolean checkAndUpdateToken(Token token) {
      return token.compareAndUpdate(myTracker);
    }

    public static class Token {
      /**
       * Starts at -1, unlike any count the tracker has reached, so the first check reports a
       * change.
       */
      private final AtomicLong myLastCounter = new AtomicLong(-1);

      private boolean compareAndUpdate(SimpleModificationTracker tracker) {
        // Example: stored 3, tracker at 5, so old is 3, stored becomes 5, and the result is true;
        // checking again at 5 gives old 5 and returns false.
        long oldState = myLastCounter.getAndSet(tracker.getModificationCount());
        return oldState != myLastCounter.get();
      }
    }
  }
}
