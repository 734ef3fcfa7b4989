/*
 * Locates a Docker Machine executable and forwards machine start requests to DockerSupport.
 * tryFindDockerMachineExecutable checks candidates in order: first the bare name "docker-machine",
 * accepted only if its version command runs without a RuntimeException. On Mac or Unix it then
 * checks /usr/local/bin. On Windows it checks the Docker Toolbox folder under ProgramFiles, then
 * under ProgramFiles(x86). The fallback paths are only tested for existing and being executable,
 * not run. When nothing matches it returns absent.
 */
package com.intellij.docker.machine;

import com.google.common.base.Optional;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.io.FileUtil;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DockerMachineUtil {
  public static final String DEFAULT_DOCKER_MACHINE_EXECUTABLE = "docker-machine";
  private static final String DEFAULT_DOCKER_MACHINE_EXECUTABLE_WIN = "docker-machine.exe";
  private static final String USR_LOCAL_BIN_PATH = "/usr/local/bin";
  private static final String PROGRAM_FILES_WIN_ENV = "ProgramFiles";
  private static final String PROGRAM_FILES_X86_WIN_ENV = "ProgramFiles(x86)";
  private static final String DOCKER_TOOLBOX_WIN_FOLDER = "Docker Toolbox";

  private DockerMachineUtil() {
  }

  @NotNull
  public static String getDefaultDockerMachineExecutable() {
    return DEFAULT_DOCKER_MACHINE_EXECUTABLE;
  }

  @NotNull
  public static Optional<String> tryFindDockerMachineExecutable() {
    // A bare name has no file to test, so running its version command is the only check.
    if (checkValidExecutable(DEFAULT_DOCKER_MACHINE_EXECUTABLE)) {
      return Optional.of(DEFAULT_DOCKER_MACHINE_EXECUTABLE);
    }
    else {
      // The Windows branch is reached only when neither Mac nor Unix holds.
      if (SystemInfo.isMac || SystemInfo.isUnix) {
        String pathname = FileUtil.join(USR_LOCAL_BIN_PATH, DEFAULT_DOCKER_MACHINE_EXECUTABLE);
        if (checkExists(pathname)) {
          return Optional.of(pathname);
        }
      }
      else if (SystemInfo.isWindows) {
        // For example, the candidate is docker-machine.exe inside the Docker Toolbox folder of
        // that directory.
        String programFiles = System.getenv(PROGRAM_FILES_WIN_ENV);
        // If the variable is unset, this candidate is skipped and the search goes on to the x86
        // folder.
        if (programFiles != null) {
          String pathname = FileUtil.join(programFiles, DOCKER_TOOLBOX_WIN_FOLDER, DEFAULT_DOCKER_MACHINE_EXECUTABLE_WIN);
          if (checkExists(pathname)) {
            return Optional.of(pathname);
          }
        }
        programFiles = System.getenv(PROGRAM_FILES_X86_WIN_ENV);
        if (programFiles != null) {
          String pathname = FileUtil.join(programFiles, DOCKER_TOOLBOX_WIN_FOLDER, DEFAULT_DOCKER_MACHINE_EXECUTABLE_WIN);
          if (checkExists(pathname)) {
            return Optional.of(pathname);
          }
        }
      }
      // Also returned on any OS that none of the branches matches, once the bare name has failed.
      return Optional.absent();
    }
  }

  private static boolean checkValidExecutable(@NotNull String pathname) {
    try {
      // Any RuntimeException counts as not valid; other throwables propagate to the caller.
      DockerMachine.getDockerMachine(pathname).version();
      return true;
    }
    catch (RuntimeException ignored) {
      return false;
    }
  }

  /**
   * Starts the machine with the IDE's progress (see {@link DockerSupport}).
   */
  public static void startMachineWithProgressIndicator(@Nullable Project project, @NotNull String machineName) {
    DockerSupport.getInstance().startMachineWithProgressIndicator(project, machineName);
  }

  private static boolean checkExists(@NotNull String pathname) {
    File file = new File(pathname);
    // Both conditions are needed, so a file that exists but lacks execute permission is rejected.
    return file.exists() && file.canExecute();
  }
}
