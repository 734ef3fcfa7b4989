package com.intellij.docker.registry;

import com.intellij.docker.view.registry.DockerRegistryProvider;
import com.intellij.docker.view.registry.node.DockerRegistryRoot;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.Service;

import java.util.List;
import java.util.Objects;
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

  /**
   * The registry tree's roots, one per registry, in the order the registries were added.
   */
  public List<DockerRegistryRoot> getRegistryRoots() {
    return myRegistries.stream().map(registry -> DockerRegistryProvider.getProvider(registry).getRegistryRoot(registry))
      .filter(Objects::nonNull).toList();
  }

  public DockerRegistryRoot findRegistryRootById(String id) {
    return getRegistryRoots().stream().filter(root -> root.getRegistryId().equals(id)).findFirst().orElse(null);
  }

  public void removeRegistryById(String id) {
    myRegistries.removeIf(registry -> Objects.equals(registry.getName(), id));
  }
}
