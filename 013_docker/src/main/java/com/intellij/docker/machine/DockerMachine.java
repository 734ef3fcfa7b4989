package com.intellij.docker.machine;

import com.intellij.openapi.util.text.StringUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.NotNull;

/**
 * The docker-machine command line at a path: the machines it manages, their state, how to reach their engines, and
 * starting one. A command that fails throws {@link DockerMachineCommandException}.
 */
public class DockerMachine {
  private static final String RUNNING = "Running";

  private final String myPath;

  private DockerMachine(@NotNull String path) {
    myPath = path;
  }

  public static @NotNull DockerMachine getDockerMachine(@NotNull String path) {
    return new DockerMachine(path);
  }

  /**
   * The executable the settings name.
   */
  public static @NotNull DockerMachine currentDockerMachine() {
    return getDockerMachine(DockerMachineSettings.getInstance().getDockerMachinePath());
  }

  public @NotNull String version() {
    return run("version").trim();
  }

  /**
   * The machines' names.
   */
  public @NotNull List<String> ls() {
    List<String> names = new ArrayList<>();
    for (String line : run("ls", "-q").split("\n")) {
      if (!line.isBlank()) names.add(line.trim());
    }
    return names;
  }

  /**
   * The machine's state, as docker-machine names it: Running, Stopped, ...
   */
  public @NotNull String status(@NotNull String name) {
    return run("status", name).trim();
  }

  /**
   * The engine of the machine: its URL, https:// when the engine wants TLS, and the folder of the client
   * certificates. A machine that is not running throws {@link DockerMachineNotStartedException}.
   */
  public @NotNull DockerSupport.ConnectionInfo getDockerConnectionInfo(@NotNull String name) {
    String env;
    try {
      env = run("env", "--shell", "bash", name);
    }
    catch (DockerMachineCommandException e) {
      if (!RUNNING.equals(status(name))) {
        throw new DockerMachineNotStartedException(name, e.getExitCode(), e.getStderr());
      }
      throw e;
    }
    Map<String, String> variables = new HashMap<>();
    for (String line : env.split("\n")) {
      // export NAME="value"
      int equals = line.indexOf('=');
      if (line.startsWith("export ") && equals > 0) {
        variables.put(line.substring("export ".length(), equals).trim(), StringUtil.trimEnd(StringUtil.trimStart(line.substring(equals + 1).trim(), "\""), "\""));
      }
    }
    String host = variables.get("DOCKER_HOST");
    if (host == null) {
      throw new DockerMachineCommandException(0, "No DOCKER_HOST for machine " + name);
    }
    boolean tls = "1".equals(variables.get("DOCKER_TLS_VERIFY"));
    return new DockerSupport.ConnectionInfo(tls ? "https://" + StringUtil.trimStart(host, "tcp://") : host, variables.get("DOCKER_CERT_PATH"));
  }

  public void start(@NotNull String name) {
    run("start", name);
  }

  private @NotNull String run(String... arguments) {
    List<String> command = new ArrayList<>();
    command.add(myPath);
    command.addAll(List.of(arguments));
    Process process;
    try {
      process = new ProcessBuilder(command).start();
    }
    catch (IOException e) {
      throw new DockerMachineCommandException(-1, e.getMessage());
    }
    CompletableFuture<String> stderr = CompletableFuture.supplyAsync(() -> read(process.getErrorStream()));
    String stdout = read(process.getInputStream());
    int exitCode;
    try {
      exitCode = process.waitFor();
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      process.destroy();
      throw new DockerMachineCommandException(-1, "Interrupted: " + String.join(" ", command));
    }
    if (exitCode != 0) {
      throw new DockerMachineCommandException(exitCode, stderr.join());
    }
    return stdout;
  }

  private static String read(java.io.InputStream stream) {
    try (stream) {
      return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
    }
    catch (IOException e) {
      return "";
    }
  }
}
