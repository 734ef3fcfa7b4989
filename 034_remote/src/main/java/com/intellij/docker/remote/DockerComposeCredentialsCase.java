package com.intellij.docker.remote;

import com.intellij.remote.ext.CredentialsCase;
import com.intellij.remote.ext.CredentialsType;

/**
 * What to do with an SDK's credentials when they are Docker Compose ones.
 */
public abstract class DockerComposeCredentialsCase implements CredentialsCase<DockerComposeCredentialsHolder> {
  @Override
  public CredentialsType<DockerComposeCredentialsHolder> getType() {
    return DockerComposeCredentialsType.getInstance();
  }
}
