package com.intellij.docker.machine;

import com.intellij.openapi.util.text.StringUtil;

import org.jetbrains.annotations.Nullable;

/**
 * A docker-machine command that failed: its exit code and what it wrote to its error output, which is also the
 * message.
 */
public class DockerMachineCommandException extends RuntimeException {
  private final int myExitCode;
  private final String myStderr;

  public DockerMachineCommandException(int exitCode, @Nullable String stderr) {
    super(StringUtil.isEmptyOrSpaces(stderr) ? "docker-machine exited with code " + exitCode : stderr.trim());
    myExitCode = exitCode;
    myStderr = stderr;
  }

  public int getExitCode() {
    return myExitCode;
  }

  public @Nullable String getStderr() {
    return myStderr;
  }
}
