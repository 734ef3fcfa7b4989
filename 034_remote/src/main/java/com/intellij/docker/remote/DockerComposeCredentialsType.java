package com.intellij.docker.remote;

import com.intellij.remote.RemoteCredentials;
import com.intellij.remote.ext.CredentialsTypeEx;
import com.intellij.remote.ext.RemoteCredentialsHandler;

public class DockerComposeCredentialsType extends CredentialsTypeEx<DockerComposeCredentialsHolder> {
  public static final String DOCKER_COMPOSE_PREFIX = "docker-compose://";

  public static DockerComposeCredentialsType getInstance() {
    return CredentialsTypeEx.EP_NAME.findExtension(DockerComposeCredentialsType.class);
  }

  public DockerComposeCredentialsType() {
    super("Docker Compose", DOCKER_COMPOSE_PREFIX);
  }

  @Override
  public RemoteCredentialsHandler getHandler(DockerComposeCredentialsHolder credentials) {
    return new DockerComposeCredentialsHandler(credentials);
  }

  @Override
  public DockerComposeCredentialsHolder createCredentials() {
    return new DockerComposeCredentialsHolder();
  }

  @Override
  public RemoteCredentials createRemoteCredentials(DockerComposeCredentialsHolder credentials) {
    throw new UnsupportedOperationException("Docker Compose SDK could not produce Remote SDK credentials");
  }
}
