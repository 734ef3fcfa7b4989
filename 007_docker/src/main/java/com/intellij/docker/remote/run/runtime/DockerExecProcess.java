/*
 * Wraps a started, attached container as a Process, so code written for local processes can read
 * its output and wait for its end. A pooled thread started by the constructor waits for the
 * container to exit, takes the exit code from the container or, failing that, from its die events,
 * optionally removes the container, and completes a future that waitFor and exitValue read. The
 * streams come straight from the container, and destroy kills it.
 */
package com.intellij.docker.remote.run.runtime;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.remoteServer.util.ServerRuntimeException;

import com.github.dockerjava.api.async.ResultCallback;
import com.github.dockerjava.api.model.Event;

import java.io.InputStream;
import java.io.OutputStream;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.jetbrains.annotations.NotNull;

/**
 * The command of a started and attached container as a process: its streams are the attached console's, it
 * ends when the container exits, with the container's exit code.
 */
public final class DockerExecProcess extends Process {
  private final RemoteDockerApplicationRuntime myContainer;
  /**
   * Completed once by the waiting thread: with the exit code, or exceptionally when waiting, the
   * event lookup or the removal fails.
   */
  private final CompletableFuture<Integer> myExitCode = new CompletableFuture<>();

  private DockerExecProcess(@NotNull RemoteDockerApplicationRuntime container, boolean removeContainer) {
    myContainer = container;
    ApplicationManager.getApplication().executeOnPooledThread(() -> {
      try {
        int exitCode = container.wait4Exit();
        // -1 from wait4Exit means no code came back, so the die events are asked instead; they may
        // give -1 too.
        exitCode = exitCode != -1 ? exitCode : exitCodeFromEvents(container);
        // The future is completed only after removal, so a caller whose waitFor returns finds the
        // container already removed.
        if (removeContainer) container.removeContainer();
        myExitCode.complete(exitCode);
      }
      catch (ServerRuntimeException | RuntimeException e) {
        myExitCode.completeExceptionally(e);
      }
    });
  }

  /**
   * The exit code of a container that is gone (run with --rm, it is removed as it ends): its "die" event holds it.
   */
  private static int exitCodeFromEvents(RemoteDockerApplicationRuntime container) throws ServerRuntimeException {
    List<Event> dies = new ArrayList<>();
    container.executeAgentTask(() -> {
      try {
        // The until bound, one second past now, lets the event stream end so awaitCompletion
        // returns; since "0" reaches back to the oldest events the engine keeps.
        container.getAgent().getDockerClient().eventsCmd().withContainerFilter(container.getContainerId()).withEventFilter("die")
          .withSince("0").withUntil(String.valueOf(Instant.now().getEpochSecond() + 1))
          .exec(new ResultCallback.Adapter<Event>() {
            @Override
            public void onNext(Event event) {
              dies.add(event);
            }
          }).awaitCompletion();
      }
      catch (InterruptedException e) {
        // On interrupt the flag is restored and whatever die events came in so far are used.
        Thread.currentThread().interrupt();
      }
      return null;
    });
    // The last die is the latest exit, so after a restart the second die's exitCode is taken; no
    // die at all gives -1.
    return dies.isEmpty() ? -1 : Integer.parseInt(dies.get(dies.size() - 1).getActor().getAttributes().get("exitCode"));
  }

  @Override
  public OutputStream getOutputStream() {
    OutputStream stdin = myContainer.getStdin();
    // A missing stream gives an empty one, so callers need no null check.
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
      // A failed wait reports -1 rather than an exception.
      return -1;
    }
  }

  @Override
  public int exitValue() {
    if (!myExitCode.isDone()) throw new IllegalThreadStateException("The container is running");
    // A wait that ended in failure also reads as -1, matching waitFor.
    return myExitCode.isCompletedExceptionally() ? -1 : myExitCode.getNow(-1);
  }

  @Override
  public void destroy() {
    try {
      // A kill failure is swallowed; the waiting thread still completes the exit code once the
      // container stops.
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
