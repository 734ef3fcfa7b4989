/*
 * Mutable holder for a registry, repository and tag, all null until set; showPushImageDialog
 * creates an empty one, passes it to PushImageConfigurable and returns it only when the dialog is
 * confirmed.
 */
package com.intellij.docker.registry;

/**
 * The registry, repository and tag chosen in the pull and push dialogs.
 */
public class DockerRepositoryModel {
  private DockerRegistryConfiguration myRegistry;
  private String myRepository;
  private String myTag;

  public DockerRegistryConfiguration getRegistry() {
    return myRegistry;
  }

  public void setRegistry(DockerRegistryConfiguration registry) {
    myRegistry = registry;
  }

  public String getRepository() {
    return myRepository;
  }

  public void setRepository(String repository) {
    myRepository = repository;
  }

  public String getTag() {
    return myTag;
  }

  public void setTag(String tag) {
    myTag = tag;
  }
}
