/*
 * Connects a Docker holder to the remote credentials framework. The id and the shown details are
 * built from the account and image names, and saving and loading pass straight to the holder's
 * attributes.
 */
package com.intellij.docker.remote;

import com.intellij.remote.ext.RemoteCredentialsHandlerBase;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DockerCredentialsHandler extends RemoteCredentialsHandlerBase<DockerCredentialsHolder> {
  public DockerCredentialsHandler(DockerCredentialsHolder credentials) {
    super(credentials);
  }

  @Override
  public String getId() {
    DockerCredentialsHolder cred = getCredentials();
    // E.g. account "local" and image "python:3" give DOCKER_PREFIX + "local:python:3/"; a null
    // name appears as "null".
    return DockerCredentialsType.DOCKER_PREFIX + cred.getAccountName() + ":" + cred.getImageName() + "/";
  }

  @Override
  public void save(@NotNull Element rootElement) {
    getCredentials().save(rootElement);
  }

  @Override
  public String getPresentableDetails(String interpreterPath) {
    DockerCredentialsHolder credentials = getCredentials();
    return String.format("Docker (%s on %s)", credentials.getImageName(), credentials.getAccountName());
  }

  @Override
  public void load(@Nullable Element rootElement) {
    // A null element leaves the holder's current values as they are.
    if (rootElement != null) {
      getCredentials().load(rootElement);
    }
  }
}
