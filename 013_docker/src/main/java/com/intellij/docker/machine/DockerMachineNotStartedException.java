/*
 * Signals that a docker-machine command failed because the named machine is not running, and
 * passes the exit code and stderr to its parent class. As an ExceptionFix it adds a start link to
 * the notification text; its apply starts that machine through DockerSupport with a progress
 * indicator.
 */
package com.intellij.docker.machine;

import com.intellij.remote.ExceptionFix;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DockerMachineNotStartedException extends DockerMachineCommandException implements ExceptionFix {
  @NotNull private final String myMachineName;

  public DockerMachineNotStartedException(@NotNull String machineName, int exitCode, @Nullable String stderr) {
    super(exitCode, stderr);
    myMachineName = machineName;
  }

  @NotNull
  public String getMachineName() {
    return myMachineName;
  }

  @Override
  public void apply() {
    DockerSupport dockerSupport = DockerSupport.getInstance();
    // getInstance may return null here, in which case apply does nothing.
    if (dockerSupport != null) {
      dockerSupport.startMachineWithProgressIndicator(null, myMachineName);
    }
  }

  @Override
  public String getNotificationMessage(String errorMessage) {
    return errorMessage + "\n<a href=\"#\">Start Docker Machine '" + myMachineName + "' and refresh skeletons</a>";
  }
}
