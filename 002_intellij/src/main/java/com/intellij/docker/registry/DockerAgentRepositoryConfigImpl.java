/*
 * Adapts a repository model to the agent's repository config. The constructor resolves the
 * repository name into a DockerRepoTag once. It fills in the registry address or username where
 * the name lacks a domain or namespace, and it fixes the tag. Authentication is read from the
 * registry on each request.
 */
package com.intellij.docker.registry;

import com.intellij.docker.agent.DockerAgentRepositoryConfig;
import com.intellij.docker.agent.DockerAuthConfig;
import com.intellij.docker.agent.DockerRepoTag;

public class DockerAgentRepositoryConfigImpl implements DockerAgentRepositoryConfig {
  private final DockerRepositoryModel myModel;
  private final DockerRepoTag myRepoTag;

  public DockerAgentRepositoryConfigImpl(DockerRepositoryModel model) {
    myModel = model;
    DockerRegistryConfiguration registry = model.getRegistry();
    myRepoTag = new DockerRepoTag(model.getRepository());
    // A repository "app" with no domain takes the registry address, and with no namespace it takes
    // the registry username. A name that already includes them keeps its own.
    if (myRepoTag.getDomain() == null){
      myRepoTag.setQualifiedAddress(registry.getAddress());
     }
    if (myRepoTag.getNamespace() == null){
      myRepoTag.setNamespace(registry.getUsername());
    }

    // Copied once here, while getTag reads the model live. If the model's tag changes later, the
    // qualified tag and getTag can differ.
    myRepoTag.setTag(model.getTag());
  }

  @Override
  public DockerAuthConfig getAuthConfig() {
    // Builds a new auth object on each call, so current registry settings are used.
    return myModel.getRegistry().getAuthConfig();
  }

  @Override
  public String getQualifiedRepository() {
    return myRepoTag.getQualifiedRepository();
  }

  @Override
  public String getQualifiedTag() {
    return myRepoTag.getQualifiedRepoTag();
  }

  @Override
  public String getTag() {
    return myModel.getTag();
  }
}
