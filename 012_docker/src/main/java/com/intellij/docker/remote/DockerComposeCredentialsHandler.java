/*
 * Wraps a Docker Compose credentials holder: it builds an identifier and a display string from the
 * compose file paths and service name, and hands XML saving and loading to the holder.
 */
package com.intellij.docker.remote;

import com.intellij.remote.ext.RemoteCredentialsHandlerBase;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DockerComposeCredentialsHandler extends RemoteCredentialsHandlerBase<DockerComposeCredentialsHolder> {
  public DockerComposeCredentialsHandler(DockerComposeCredentialsHolder credentials) {
    super(credentials);
  }

  @Override
  public String getId() {
    DockerComposeCredentialsHolder cred = getCredentials();
    String name = String.join(",", cred.getComposeFilePaths()) + ":" + (cred.getComposeServiceName());
    return "docker-compose://" + name + "/";
  }

  @Override
  public void save(@NotNull Element rootElement) {
    getCredentials().save(rootElement);
  }

  @Override
  public String getPresentableDetails(String interpreterPath) {
    DockerComposeCredentialsHolder credentials = getCredentials();
    // For the same values this gives "Docker Compose (web at a.yml, b.yml)".
    return String.format("Docker Compose (%s at %s)",
                         credentials.getComposeServiceName(), String.join(", ", credentials.getComposeFilePaths()));
  }

  @Override
  public void load(@Nullable Element rootElement) {
    // A null element leaves the held credentials as they are.
    if (rootElement != null) {
      getCredentials().load(rootElement);
    }
  }
}
