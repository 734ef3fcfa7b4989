package com.intellij.docker.remote.run.runtime;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.remoteServer.util.ServerRuntimeException;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.jetbrains.annotations.NotNull;

/**
 * The command of a started and attached container as a process: its streams are the attached console's, it
 * ends when the container exits, with the container's exit code.
 */
public final class DockerExecProcess extends Process {
  private final RemoteDockerApplicationRuntime myContainer;
  private final CompletableFuture<Integer> myExitCode = new CompletableFuture<>();

  private DockerExecProcess(@NotNull RemoteDockerApplicationRuntime container, boolean removeContainer) {
    myContainer = container;
    ApplicationManager.getApplication().executeOnPooledThread(() -> {
      try {
        myExitCode.complete(container.wait4Exit());
      }
      catch (ServerRuntimeException e) {
        myExitCode.completeExceptionally(e);
      }
      finally {
        if (removeContainer) container.removeContainer();
      }
    });
  }

  @Override
  public OutputStream getOutputStream() {
    OutputStream stdin = myContainer.getStdin();
    return stdin != null ? stdin : OutputStream.nullOutputStream();
  }

  @Override
  public InputStream getInputStream() {
    InputStream stdout = myContainer.getStdout();
    return stdout != null ? stdout : InputStream.nullInputStream();
  }

  @Override
  public InputStream getErrorStream() {
    InputStream stderr = myContainer.getStderr();
    return stderr != null ? stderr : InputStream.nullInputStream();
  }

  @Override
  public int waitFor() throws InterruptedException {
    try {
      return myExitCode.get();
    }
    catch (ExecutionException e) {
      return -1;
    }
  }

  @Override
  public int exitValue() {
    if (!myExitCode.isDone()) throw new IllegalThreadStateException("The container is running");
    return myExitCode.getNow(-1);
  }

  @Override
  public void destroy() {
    try {
      myContainer.executeAgentTask(() -> {
        myContainer.getAgentApplication().killContainer(message -> { });
        return null;
      });
    }
    catch (ServerRuntimeException ignored) {
    }
  }

  public static final class Factory {
    private Factory() {
    }

    /**
     * The container must be started and attached; with removeContainer it is removed once it exits.
     */
    public static @NotNull DockerExecProcess newProcess(@NotNull RemoteDockerApplicationRuntime container, boolean removeContainer) {
      return new DockerExecProcess(container, removeContainer);
    }
  }
}
