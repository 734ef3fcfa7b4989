/*
 * Models a compose project as a parent runtime that holds per-service child runtimes and runs the
 * compose command-line tool against the project's Docker connection. Service runtimes are created
 * on demand by name and cached, while undeploy builds a "down" command and runs it through
 * executeCli. executeCli starts the process on a pooled thread, mirrors its output to an optional
 * pipe and settles a future when the process exits. The running process is kept in a volatile
 * field so cancelCurrentProcess can destroy it from another thread. Subclasses may override
 * getWorkDirectory, getPipe and doAfterUndeploy; the base versions return null or do nothing.
 */
package com.intellij.docker.runtimes;

import com.intellij.docker.DockerDeploymentStatus;
import com.intellij.docker.agent.DockerAgentApplication;
import com.intellij.docker.agent.terminal.pipe.DockerTerminalPipe;
import com.intellij.docker.compose.cli.AbstractDockerComposeCmdCliBuilder;
import com.intellij.docker.compose.cli.DockerComposeCliUtil;
import com.intellij.docker.compose.cli.DockerComposeDownCliBuilder;
import com.intellij.docker.remote.run.runtime.RemoteDockerRuntime;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.remoteServer.util.ServerRuntimeException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A compose project: a root node of the connection's tree with one child per service.
 */
public abstract class ComposeApplicationRuntime extends DockerApplicationRuntime implements DockerParentRuntime {
  private final @NotNull String myComposeProjectName;
  /**
   * Keyed by service name; computeIfAbsent keeps a single ComposeServiceRuntime per name, even
   * when lookups race.
   */
  private final Map<String, ComposeServiceRuntime> myServices = new ConcurrentHashMap<>();
  /**
   * Returned as is by getChildRuntimes, so callers read and change this live list; copy-on-write
   * lets them iterate it while it changes.
   */
  private final List<DockerRuntimeBase> myChildren = new CopyOnWriteArrayList<>();
  /**
   * Set once a compose process has started and cleared in executeCli's finally block; volatile so
   * that cancelCurrentProcess on another thread sees the latest value.
   */
  private volatile @Nullable Process myCurrentProcess;

  protected ComposeApplicationRuntime(@NotNull DockerRuntimeContext context, @NotNull String composeProjectName) {
    super(context, composeProjectName, null);
    myComposeProjectName = composeProjectName;
    silentlySetStatus(DockerDeploymentStatus.DEPLOYED);
  }

  public @NotNull String getComposeProjectName() {
    return myComposeProjectName;
  }

  public @NotNull ComposeServiceRuntime findOrCreateService(@NotNull String serviceName) {
    // Two calls with "web" return the same runtime, whose node is named "<project>/web".
    return myServices.computeIfAbsent(serviceName, name -> new ComposeServiceRuntime(getContext(), this, name));
  }

  @Override
  public @NotNull List<DockerRuntimeBase> getChildRuntimes() {
    return myChildren;
  }

  @Override
  public @NotNull DockerRuntimeBase asDockerRuntime() {
    return this;
  }

  @Override
  protected void internalSetAgentApplication(@NotNull DockerAgentApplication application) {
    // Only container runtimes carry an agent application, so setting one on the project node fails
    // at once.
    throw new IllegalStateException("A compose project has no agent application: " + getApplicationName());
  }

  /**
   * The compose project's folder: the folder of its first compose file, as the compose tool takes it.
   */
  public static @NotNull File computeWorkingDir(@NotNull List<File> composeFiles) throws ServerRuntimeException {
    // An empty list has no folder to take, so it is reported as a server error instead of an
    // IndexOutOfBoundsException.
    if (composeFiles.isEmpty()) {
      throw new ServerRuntimeException("No compose file found");
    }
    // Made absolute first so that a bare name such as "compose.yml" still has a parent;
    // [/app/a.yml, /other/b.yml] gives /app.
    return composeFiles.get(0).getAbsoluteFile().getParentFile();
  }

  /**
   * What the compose tool talks to: this project's Docker connection.
   */
  public @NotNull RemoteDockerRuntime getRuntimeHelper() throws ServerRuntimeException {
    return RemoteDockerRuntime.create(getContext().getServerConfiguration(), null);
  }

  /**
   * A project found on the engine keeps no deployment log, so the pipe is closed.
   */
  public void attachPipe(@NotNull DockerTerminalPipe.WithTty pipe) {
    pipe.close();
  }

  public @Nullable DockerTerminalPipe.WithTty getPipe() {
    return null;
  }

  /**
   * The folder the compose tool runs in; null for the IDE's own.
   */
  protected @Nullable String getWorkDirectory() {
    return null;
  }

  protected void doAfterUndeploy() {
  }

  protected @NotNull DockerComposeDownCliBuilder downCommand() throws ServerRuntimeException {
    return DockerComposeCliUtil.buildDownCommand(getRuntimeHelper()).withProjectName(getComposeProjectName());
  }

  @Override
  public boolean isUndeploySupported() {
    return true;
  }

  @Override
  public void undeploy(@NotNull UndeploymentTaskCallback callback) {
    DockerComposeDownCliBuilder command;
    try {
      // Building the command can fail before any process starts; the callback then gets the
      // message and nothing is run.
      command = downCommand();
    }
    catch (ServerRuntimeException e) {
      callback.errorOccurred(e.getMessage());
      return;
    }
    // Output goes to getPipe(), which is null in this class, so nothing is mirrored, and no extra
    // environment is added. doAfterUndeploy runs only on success, before the callback is told.
    executeCli(command, getPipe(), Map.of()).whenComplete((result, error) -> {
      if (error != null) {
        callback.errorOccurred(error.getMessage());
      }
      else {
        doAfterUndeploy();
        callback.succeeded();
      }
    });
  }

  /**
   * Runs the compose tool on a pooled thread, its output going to the pipe. The promise fails with
   * the last line of the output when the tool exits with another code than 0.
   */
  protected @NotNull CompletableFuture<Void> executeCli(@NotNull AbstractDockerComposeCmdCliBuilder<?> cliBuilder,
                                                        @Nullable DockerTerminalPipe pipe,
                                                        @NotNull Map<String, String> environment) {
    List<String> commandLine = cliBuilder.buildCommandLine();
    // Standard error is merged into standard output, so the one read loop below drains both, and
    // the failure message can come from either stream.
    ProcessBuilder processBuilder = new ProcessBuilder(commandLine).redirectErrorStream(true);
    String workDirectory = getWorkDirectory();
    if (workDirectory != null) {
      processBuilder.directory(new File(workDirectory));
    }
    processBuilder.environment().putAll(environment);
    // Applied after the caller's map, so the builder's values win on duplicate keys.
    processBuilder.environment().putAll(cliBuilder.buildEnvironment());

    CompletableFuture<Void> result = new CompletableFuture<>();
    ApplicationManager.getApplication().executeOnPooledThread(() -> {
      try {
        Process process = processBuilder.start();
        // Published only after start succeeds; a cancel before this point finds nothing to stop.
        myCurrentProcess = process;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try (InputStream input = process.getInputStream()) {
          int count;
          // Reads until end of stream; every chunk is also kept in memory so that a failure can
          // quote the last line.
          while ((count = input.read(buffer)) >= 0) {
            output.write(buffer, 0, count);
            if (pipe != null) {
              pipe.write(buffer, 0, count);
              // Flushed after each chunk so the terminal shows the tool's progress as it comes.
              pipe.flush();
            }
          }
        }
        int exitCode = process.waitFor();
        if (exitCode == 0) {
          result.complete(null);
        }
        else {
          // Trimmed first so trailing newlines don't leave an empty last element: the output
          // "Pulling\nerror: no such service\n" yields "error: no such service". Empty output
          // splits into one empty string, so the index below stays valid.
          String[] lines = output.toString(StandardCharsets.UTF_8).trim().split("\\R");
          result.completeExceptionally(new ServerRuntimeException(
            String.join(" ", commandLine) + " exited with code " + exitCode + ": " + lines[lines.length - 1]));
        }
      }
      catch (IOException e) {
        result.completeExceptionally(new ServerRuntimeException(e));
      }
      catch (InterruptedException e) {
        // Restores the interrupt flag, which is cleared when InterruptedException is thrown,
        // before failing the future.
        Thread.currentThread().interrupt();
        result.completeExceptionally(new ServerRuntimeException(e));
      }
      finally {
        // Cleared on success and on failure, so a later cancel does not act on a process that has
        // already ended.
        myCurrentProcess = null;
      }
    });
    return result;
  }

  /**
   * Stops the compose tool this runtime runs, if any; its promise then fails.
   */
  public void cancelCurrentProcess() {
    Process process = myCurrentProcess;
    if (process != null) {
      // This does not touch the future; the worker in executeCli sees the stream end, reads the
      // exit code and settles it there.
      process.destroy();
    }
  }

  @Override
  public String toString() {
    return getApplicationName();
  }
}
