package com.intellij.docker.machine;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Docker Machine for the IDE: how to reach a machine's engine, and starting a stopped machine.
 */
@Service(Service.Level.APP)
public final class DockerSupport {
  public static @Nullable DockerSupport getInstance() {
    return ApplicationManager.getApplication().getService(DockerSupport.class);
  }

  /**
   * Starts the machine, with the IDE's modal progress; a failure is thrown as the command's.
   */
  public void startMachineWithProgressIndicator(@Nullable Project project, @NotNull String machineName) {
    new Task.Modal(project, "Starting Docker Machine '" + machineName + "'", false) {
      @Override
      public void run(@NotNull ProgressIndicator indicator) {
        indicator.setIndeterminate(true);
        DockerMachine.currentDockerMachine().start(machineName);
      }
    }.queue();
  }

  /**
   * Where a machine's engine answers: its API URL and the folder of its client certificates.
   */
  public static final class ConnectionInfo {
    private final String myApiUrl;
    private final String myCertificatesPath;

    public ConnectionInfo(@NotNull String apiUrl, @Nullable String certificatesPath) {
      myApiUrl = apiUrl;
      myCertificatesPath = certificatesPath;
    }

    public @NotNull String getApiUrl() {
      return myApiUrl;
    }

    public @Nullable String getCertificatesPath() {
      return myCertificatesPath;
    }
  }
}
