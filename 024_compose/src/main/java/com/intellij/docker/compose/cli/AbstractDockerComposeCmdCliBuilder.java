/*
 * Builds the argument list and the extra environment for one compose tool run. Callers chain
 * setters for files, project name, env file and variables, then call buildCommandLine and
 * buildEnvironment. A subclass fixes the command word through the constructor and appends that
 * command's own options through addCommandOptions. Both build methods read the connection's
 * configuration from the runtime on each call, so they reflect its values at that moment.
 */
package com.intellij.docker.compose.cli;

import com.intellij.docker.DockerCloudConfiguration;
import com.intellij.docker.remote.run.runtime.RemoteDockerRuntime;
import com.intellij.openapi.util.text.StringUtil;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A command line of the compose tool: {@code docker-compose -f FILE... -p PROJECT --env-file FILE COMMAND OPTIONS...},
 * run against the engine of a Docker connection.
 */
public abstract class AbstractDockerComposeCmdCliBuilder<T extends AbstractDockerComposeCmdCliBuilder<T>> {
  private static final String DOCKER_COMPOSE_DEFAULT_EXECUTABLE = "docker-compose";

  private final @NotNull RemoteDockerRuntime myRuntime;
  private final @NotNull String myCommand;
  /**
   * Files add up across withFiles calls in order, each becoming its own -f pair; duplicates are
   * kept.
   */
  private final List<Path> myFiles = new ArrayList<>();
  private @Nullable String myProjectName;
  private @Nullable String myEnvFile;
  /**
   * Insertion-ordered, so variables come out in the order given; a repeated name keeps its first
   * position but takes the latest value.
   */
  private final Map<String, String> myEnvironment = new LinkedHashMap<>();

  protected AbstractDockerComposeCmdCliBuilder(@NotNull RemoteDockerRuntime runtime, @NotNull String command) {
    myRuntime = runtime;
    myCommand = command;
  }

  public @NotNull T withFiles(@NotNull List<Path> files) {
    myFiles.addAll(files);
    return self();
  }

  public @NotNull T withProjectName(@Nullable String projectName) {
    myProjectName = projectName;
    return self();
  }

  public @NotNull T withEnvFile(@Nullable String envFile) {
    myEnvFile = envFile;
    return self();
  }

  public @NotNull T withEnvironment(@NotNull String name, @NotNull String value) {
    myEnvironment.put(name, value);
    return self();
  }

  /**
   * The options and arguments that follow the command.
   */
  protected abstract void addCommandOptions(@NotNull List<String> commandLine);

  public @NotNull List<String> buildCommandLine() {
    String executable = myRuntime.getConfiguration().getComposeExecPath();
    List<String> result = new ArrayList<>();
    // A null or empty compose path in the configuration falls back to the bare name
    // docker-compose.
    result.add(StringUtil.isEmpty(executable) ? DOCKER_COMPOSE_DEFAULT_EXECUTABLE : executable);
    for (Path file : myFiles) {
      result.add("-f");
      result.add(file.toString());
    }
    // A null or empty project name or env file adds no option at all.
    if (StringUtil.isNotEmpty(myProjectName)) {
      result.add("-p");
      result.add(myProjectName);
    }
    if (StringUtil.isNotEmpty(myEnvFile)) {
      result.add("--env-file");
      result.add(myEnvFile);
    }
    // Global options come before the command word, and the command's own options after it. For
    // example, files a.yml and b.yml with project p and command up give docker-compose -f a.yml -f
    // b.yml -p p up, followed by the subclass's options.
    result.add(myCommand);
    addCommandOptions(result);
    return result;
  }

  /**
   * The variables the tool gets besides the IDE's own: the connection's engine, then those given with
   * {@link #withEnvironment}.
   */
  public @NotNull Map<String, String> buildEnvironment() {
    DockerCloudConfiguration configuration = myRuntime.getConfiguration();
    Map<String, String> result = new LinkedHashMap<>();
    if (StringUtil.isNotEmpty(configuration.getApiUrl())) {
      result.put("DOCKER_HOST", configuration.getApiUrl());
    }
    if (StringUtil.isNotEmpty(configuration.getCertificatesPath())) {
      result.put("DOCKER_CERT_PATH", configuration.getCertificatesPath());
      // Giving a certificates path also turns on TLS verification.
      result.put("DOCKER_TLS_VERIFY", "1");
    }
    // Added last, so a variable given through withEnvironment replaces DOCKER_HOST or the TLS
    // variables taken from the configuration.
    result.putAll(myEnvironment);
    return result;
  }

  /**
   * This unchecked cast is right only when each subclass passes itself as T, as UpCliBuilder does
   * with AbstractDockerComposeCmdCliBuilder<UpCliBuilder>.
   */
  @SuppressWarnings("unchecked")
  private T self() {
    return (T)this;
  }
}
