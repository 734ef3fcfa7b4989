// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.remoteServer.impl.runtime;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.remoteServer.configuration.RemoteServer;
import com.intellij.remoteServer.configuration.ServerConfiguration;
import com.intellij.remoteServer.impl.runtime.deployment.DeploymentImpl;
import com.intellij.remoteServer.impl.runtime.deployment.LocalDeploymentImpl;
import com.intellij.remoteServer.impl.runtime.log.DeploymentLogManagerImpl;
import com.intellij.remoteServer.runtime.*;
import com.intellij.remoteServer.runtime.deployment.*;

import java.util.*;
import java.util.function.Consumer;

/** The host's connection to one remote server: runs the server type's connector and keeps its deployments. */
public class ServerConnectionImpl<D> implements ServerConnection<D> {
  private final RemoteServer<?> myServer;
  private volatile ConnectionStatus myStatus = ConnectionStatus.DISCONNECTED;
  private volatile String myStatusText;
  private volatile ServerRuntimeInstance<D> myRuntimeInstance;
  private volatile List<Deployment> myDeployments = List.of();
  private final Map<String, DeploymentImpl> myByName = new LinkedHashMap<>();
  /** The deployments runs made, by name: each keeps its task and log, and stands for the server's deployment of that name. */
  private final Map<String, LocalDeploymentImpl> myLocalDeployments = new LinkedHashMap<>();
  private final Map<Deployment, DeploymentLogManagerImpl> myLogManagers = Collections.synchronizedMap(new HashMap<>());

  public <C extends ServerConfiguration> ServerConnectionImpl(RemoteServer<C> server) {
    myServer = server;
  }

  @Override
  public RemoteServer<?> getServer() {
    return myServer;
  }

  @Override
  public ConnectionStatus getStatus() {
    return myStatus;
  }

  @Override
  public String getStatusText() {
    return myStatusText != null ? myStatusText : myStatus.getPresentableText();
  }

  private volatile ServerTaskExecutorImpl myTaskExecutor;

  /** Waits (at most a minute) until the tasks submitted so far to the server's task executor are done. */
  public void awaitTasks() {
    ServerTaskExecutorImpl executor = myTaskExecutor;
    if (executor == null) return;
    java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
    executor.submit(done::countDown);
    try {
      // what waits for the connection first (a run's deployment), then the server's tasks
      myConnecting.await(60, java.util.concurrent.TimeUnit.SECONDS);
      done.await(60, java.util.concurrent.TimeUnit.SECONDS);
      // and the deployments started so far, till they succeed or fail
      for (java.util.concurrent.CountDownLatch deploying : myDeploying) deploying.await(120, java.util.concurrent.TimeUnit.SECONDS);
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  private final Set<java.util.concurrent.CountDownLatch> myDeploying = java.util.concurrent.ConcurrentHashMap.newKeySet();
  private volatile java.util.concurrent.CountDownLatch myConnecting = new java.util.concurrent.CountDownLatch(0);

  @SuppressWarnings({"unchecked", "rawtypes"})
  @Override
  public void connect(Runnable onFinished) {
    if (myStatus != ConnectionStatus.DISCONNECTED) {
      onFinished.run();
      return;
    }
    setStatus(ConnectionStatus.CONNECTING, null);
    java.util.concurrent.CountDownLatch connecting = new java.util.concurrent.CountDownLatch(1);
    myConnecting = connecting;
    Runnable whenDone = () -> {
      try {
        onFinished.run();
      }
      finally {
        connecting.countDown();
      }
    };
    myTaskExecutor = new ServerTaskExecutorImpl();
    ServerConnector<D> connector = (ServerConnector<D>)((RemoteServer)myServer).getType().createConnector(myServer, myTaskExecutor);
    connector.connect(new ServerConnector.ConnectionCallback<>() {
      @Override
      public void connected(ServerRuntimeInstance<D> instance) {
        myRuntimeInstance = instance;
        setStatus(ConnectionStatus.CONNECTED, null);
        computeDeployments(whenDone);
      }

      @Override
      public void errorOccurred(String errorMessage) {
        setStatus(ConnectionStatus.DISCONNECTED, "Error: " + errorMessage);
        whenDone.run();
      }
    });
  }

  /** Connects unless connected, then hands the runtime instance to the callback (or the connection's error). */
  @Override
  public void connectIfNeeded(ServerConnector.ConnectionCallback<D> callback) {
    connect(() -> {
      ServerRuntimeInstance<D> instance = myRuntimeInstance;
      if (instance != null) callback.connected(instance);
      else callback.errorOccurred(getStatusText());
    });
  }

  private void setStatus(ConnectionStatus status, String text) {
    myStatus = status;
    myStatusText = text;
    ApplicationManager.getApplication().getMessageBus().syncPublisher(ServerConnectionListener.TOPIC).onConnectionStatusChanged(this);
  }

  @Override
  public void disconnect() {
    ServerRuntimeInstance<D> instance = myRuntimeInstance;
    myRuntimeInstance = null;
    if (instance != null) {
      instance.disconnect();
    }
    synchronized (myByName) {
      myByName.clear();
      myLocalDeployments.clear();
      myDeployments = List.of();
    }
    setStatus(ConnectionStatus.DISCONNECTED, null);
  }

  @Override
  public void deploy(DeploymentTask<D> task, Consumer<String> onDeploymentStarted) {
    ServerRuntimeInstance<D> instance = myRuntimeInstance;
    if (instance == null) return;
    String name = instance.getDeploymentName(task.getSource(), task.getConfiguration());
    LocalDeploymentImpl deployment = new LocalDeploymentImpl(name, this, task);
    synchronized (myByName) {
      myLocalDeployments.put(name, deployment);
    }
    DeploymentLogManagerImpl logManager = (DeploymentLogManagerImpl)getLogManager(task.getProject(), deployment);
    java.util.concurrent.CountDownLatch deploying = new java.util.concurrent.CountDownLatch(1);
    myDeploying.add(deploying);
    instance.deploy(task, logManager, new ServerRuntimeInstance.DeploymentOperationCallback() {
      @Override
      public void started(DeploymentRuntime deploymentRuntime) {
        deployment.setRuntime(deploymentRuntime);
        onDeploymentStarted.accept(name);
      }

      @Override
      public Deployment succeeded(DeploymentRuntime deploymentRuntime) {
        deployment.setRuntime(deploymentRuntime);
        deployment.setStatus(DeploymentStatus.DEPLOYED, null);
        // named now as the instance names the deployment of this runtime
        String runtimeName = instance.getRuntimeDeploymentName(deploymentRuntime, task.getSource(), task.getConfiguration());
        synchronized (myByName) {
          myLocalDeployments.remove(deployment.getName(), deployment);
          deployment.setName(runtimeName);
          myLocalDeployments.put(runtimeName, deployment);
        }
        computeDeployments(() -> { });
        myDeploying.remove(deploying);
        deploying.countDown();
        return deployment;
      }

      @Override
      public void errorOccurred(String errorMessage) {
        deployment.setStatus(DeploymentStatus.NOT_DEPLOYED, errorMessage);
        System.out.println("[" + name + "] " + errorMessage);
        myDeploying.remove(deploying);
        deploying.countDown();
      }
    });
  }

  @Override
  public void computeDeployments(Runnable onFinished) {
    ServerRuntimeInstance<D> instance = myRuntimeInstance;
    if (instance == null) {
      onFinished.run();
      return;
    }
    List<Deployment> collected = new ArrayList<>();
    instance.computeDeployments(new ServerRuntimeInstance.ComputeDeploymentsCallback() {
      @Override
      public Deployment addDeployment(String name, DeploymentRuntime runtime, DeploymentStatus status, String statusText) {
        DeploymentImpl deployment;
        synchronized (myByName) {
          deployment = myByName.get(name);
          if (deployment == null || deployment.getRuntime() != runtime) {
            deployment = new DeploymentImpl(name, ServerConnectionImpl.this, null);
          }
        }
        deployment.setRuntime(runtime);
        deployment.setStatus(status == null ? DeploymentStatus.DEPLOYED : status, statusText);
        collected.add(deployment);
        return deployment;
      }

      @Override
      public void succeeded() {
        synchronized (myByName) {
          myByName.clear();
          for (Deployment deployment : collected) myByName.put(deployment.getName(), (DeploymentImpl)deployment);
          // a run's deployment takes the place of the server's deployment of its name, which becomes its remote one
          Map<String, Deployment> shown = new LinkedHashMap<>();
          for (Deployment deployment : collected) shown.put(deployment.getName(), deployment);
          for (LocalDeploymentImpl local : myLocalDeployments.values()) {
            local.setRemoteDeployment(myByName.get(local.getName()));
            shown.put(local.getName(), local);
          }
          myDeployments = List.copyOf(shown.values());
        }
        ApplicationManager.getApplication().getMessageBus().syncPublisher(ServerConnectionListener.TOPIC).onDeploymentsChanged(ServerConnectionImpl.this);
        onFinished.run();
      }

      @Override
      public void errorOccurred(String errorMessage) {
        myStatusText = "Error: " + errorMessage;
        onFinished.run();
      }
    });
  }

  @Override
  public Collection<Deployment> getDeployments() {
    return myDeployments;
  }

  @Override
  public void undeploy(Deployment deployment, ServerRuntimeInstance.DeploymentOperationCallback callback) {
    DeploymentRuntime runtime = deployment.getRuntime();
    if (runtime == null) return;
    deployment.setStatus(DeploymentStatus.UNDEPLOYING, null);
    runtime.undeploy(new DeploymentRuntime.UndeploymentTaskCallback() {
      @Override
      public void succeeded() {
        deployment.setStatus(DeploymentStatus.NOT_DEPLOYED, null);
        if (callback != null) callback.succeeded(runtime);
        computeDeployments(() -> { });
      }

      @Override
      public void errorOccurred(String errorMessage) {
        deployment.setStatus(DeploymentStatus.NOT_DEPLOYED, errorMessage);
        if (callback != null) callback.errorOccurred(errorMessage);
      }
    });
  }

  @Override
  public DeploymentLogManager getLogManager(Project project, Deployment deployment) {
    return myLogManagers.computeIfAbsent(deployment, d -> new DeploymentLogManagerImpl(project, d.getDeploymentTask() != null));
  }
}
