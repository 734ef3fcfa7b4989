/*
 * Wraps docker-java's default client config and delegates the host, API version, registry fields,
 * SSL config and object mapper to it. It gives no registry credentials of its own: the effective
 * auth config for an image is always null and the auth configurations are always empty, so
 * credentials read by the default config are never used. Any credentials must come with each
 * command.
 */
package com.intellij.docker.agent.auth;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.dockerjava.api.model.AuthConfig;
import com.github.dockerjava.api.model.AuthConfigurations;
import com.github.dockerjava.core.DefaultDockerClientConfig;
import com.github.dockerjava.core.DockerClientConfig;
import com.github.dockerjava.core.RemoteApiVersion;
import com.github.dockerjava.core.SSLConfig;

import java.net.URI;

/**
 * The client config of the agent. Registry credentials are not taken from the user's docker
 * config: the agent passes them with each pull, push or login command.
 */
public class DockerClientConfigWithCustomAuth implements DockerClientConfig {
  private final DefaultDockerClientConfig myDelegate;

  public DockerClientConfigWithCustomAuth(DefaultDockerClientConfig delegate) {
    myDelegate = delegate;
  }

  @Override
  public URI getDockerHost() {
    return myDelegate.getDockerHost();
  }

  @Override
  public RemoteApiVersion getApiVersion() {
    return myDelegate.getApiVersion();
  }

  @Override
  public String getRegistryUsername() {
    return myDelegate.getRegistryUsername();
  }

  @Override
  public String getRegistryPassword() {
    return myDelegate.getRegistryPassword();
  }

  @Override
  public String getRegistryEmail() {
    return myDelegate.getRegistryEmail();
  }

  @Override
  public String getRegistryUrl() {
    return myDelegate.getRegistryUrl();
  }

  @Override
  public AuthConfig effectiveAuthConfig(String imageName) {
    // Null for every image name, whatever the delegate holds for that image.
    return null;
  }

  @Override
  public AuthConfigurations getAuthConfigurations() {
    // A new, empty set is returned on each call, so nothing added to it by a caller is kept.
    return new AuthConfigurations();
  }

  @Override
  public SSLConfig getSSLConfig() {
    return myDelegate.getSSLConfig();
  }

  @Override
  public ObjectMapper getObjectMapper() {
    return myDelegate.getObjectMapper();
  }
}
