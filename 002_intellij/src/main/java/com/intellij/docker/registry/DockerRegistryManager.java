package com.intellij.docker.registry;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.Service;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The image registries the user has configured (Docker Hub is not among them unless added).
 */
@Service
public final class DockerRegistryManager {
  private final List<DockerRegistryConfiguration> myRegistries = new CopyOnWriteArrayList<>();

  public static DockerRegistryManager getInstance() {
    return ApplicationManager.getApplication().getService(DockerRegistryManager.class);
  }

  public List<DockerRegistryConfiguration> getRegistries() {
    return myRegistries;
  }

  public void addRegistry(DockerRegistryConfiguration registry) {
    myRegistries.add(registry);
  }
}
