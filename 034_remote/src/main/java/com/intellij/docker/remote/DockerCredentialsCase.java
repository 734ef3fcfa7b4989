package com.intellij.docker.remote;

import com.intellij.remote.ext.CredentialsCase;
import com.intellij.remote.ext.CredentialsType;

/**
 * What to do with an SDK's credentials when they are Docker ones.
 */
public abstract class DockerCredentialsCase implements CredentialsCase<DockerCredentialsHolder> {
  @Override
  public CredentialsType<DockerCredentialsHolder> getType() {
    return DockerCredentialsType.getInstance();
  }
}
