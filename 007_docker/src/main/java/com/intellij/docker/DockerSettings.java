package com.intellij.docker;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.Service;

/**
 * The application's Docker tool settings: the compose tool the IDE runs (by default the
 * docker-compose found on PATH).
 */
@Service
public final class DockerSettings {
  private String myDockerComposePath = "docker-compose";

  public static DockerSettings getInstance() {
    return ApplicationManager.getApplication().getService(DockerSettings.class);
  }

  public String getDockerComposePath() {
    return myDockerComposePath;
  }
}
