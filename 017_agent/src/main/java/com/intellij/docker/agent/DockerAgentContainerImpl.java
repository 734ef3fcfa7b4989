/*
 * Wraps one listing entry and answers the names, status and image from it; the status stays as it
 * was when the container was listed. Inspection results are cached in a volatile field: getInfo
 * reads the cache and inspects on a miss, inspect overwrites the cache, and a finished
 * startContainer clears it so the next getInfo inspects again.
 */
package com.intellij.docker.agent;

import com.github.dockerjava.api.model.Container;
import com.intellij.docker.agent.settings.DockerAgentContainerInspection;

import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

/**
 * A container as listed by the engine.
 */
public class DockerAgentContainerImpl extends DockerAgentApplicationBase implements DockerAgentContainer {
  private final Container myContainer;
  private volatile DockerAgentContainerInspection myInfo;

  public DockerAgentContainerImpl(DockerAgentContext context, Container container) {
    super(context);
    myContainer = container;
    setContainerId(container.getId());
    setContainerLabels(container.getLabels());
  }

  @Override
  public Container getContainer() {
    return myContainer;
  }

  @Override
  public DockerAgentContainerInspection getInfo() {
    DockerAgentContainerInspection info = myInfo;
    // A null inspection is cached as null, so each later getInfo inspects again.
    return info != null ? info : inspect();
  }

  @Override
  public DockerAgentContainerInspection inspect() {
    return myInfo = super.inspect();
  }

  @Override
  public CompletableFuture<Void> startContainer() {
    return super.startContainer().thenRun(() -> myInfo = null);
  }

  @Override
  public String getUniqueName() {
    return getName();
  }

  @Override
  public String getName() {
    // Only the first listed name is used; with no names, the short container id is used instead.
    String[] names = getContainerNames();
    // Listed names start with "/", e.g. "/web" is shown as "web".
    return names == null || names.length == 0 ? DockerUtil.shortedId(getContainerId()) : names[0].substring(1);
  }

  @Override
  public String getAgentApplicationStatus() {
    return myContainer.getStatus();
  }

  @Override
  public String getContainerStatus() {
    return myContainer.getStatus();
  }

  @Override
  public String getContainerName() {
    return getName();
  }

  @Override
  public String[] getContainerNames() {
    return myContainer.getNames();
  }

  @Override
  public String getImageId() {
    return myContainer.getImageId();
  }

  @Override
  public String[] getImageRepoTags() {
    // A one-element array holding the listing's image field, even when that field is null.
    return new String[]{myContainer.getImage()};
  }

  @Override
  public String getImageParentId() {
    return null;
  }

  @Override
  public String toString() {
    return "Container " + getName() + " " + Arrays.toString(getContainerNames());
  }
}
