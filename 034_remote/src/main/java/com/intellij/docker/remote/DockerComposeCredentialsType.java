/*
 * Makes Docker Compose one of the kinds of interpreter credentials: the framework gets empty
 * holders, a handler per holder and an editor from it, and it is offered only to language
 * contributions that implement the Docker marker interface. getInstance returns the object
 * registered under the extension point, not a new one. Compose credentials cannot be turned into
 * generic remote credentials.
 */
package com.intellij.docker.remote;

import com.intellij.openapi.project.Project;
import com.intellij.remote.RemoteCredentials;
import com.intellij.remote.ext.CredentialsEditor;
import com.intellij.remote.ext.CredentialsLanguageContribution;
import com.intellij.remote.ext.CredentialsTypeEx;
import com.intellij.remote.ext.RemoteCredentialsHandler;
import com.jetbrains.plugins.remotesdk.ui.CreateRemoteSdkForm;
import com.jetbrains.plugins.remotesdk.ui.CredentialsEditorProvider;
import com.jetbrains.plugins.remotesdk.ui.StatusPanel;

public class DockerComposeCredentialsType extends CredentialsTypeEx<DockerComposeCredentialsHolder> implements CredentialsEditorProvider {
  public static final String DOCKER_COMPOSE_PREFIX = "docker-compose://";

  public static DockerComposeCredentialsType getInstance() {
    // Looks up the registered instance; calling the constructor would give a different object from
    // the one the framework uses.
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

  public boolean isAvailable(CredentialsLanguageContribution languageContribution) {
    // A contribution that does not implement the marker interface never sees this type or its
    // editor.
    return languageContribution instanceof DockerEditableCredentialsContribution;
  }

  public CredentialsEditor createEditor(Project project, CredentialsLanguageContribution languageContribution, StatusPanel statusPanel) {
    return new DockerComposeCredentialsEditor(project, languageContribution, statusPanel);
  }

  public String getDefaultInterpreterPath(CreateRemoteSdkForm.BundleAccessor bundleAccessor) {
    return bundleAccessor.message("remote.interpreter.docker.default.interpreter.path");
  }

  @Override
  public RemoteCredentials createRemoteCredentials(DockerComposeCredentialsHolder credentials) {
    // Throws for every holder, so code that needs generic remote credentials must treat this type
    // separately.
    throw new UnsupportedOperationException("Docker Compose SDK could not produce Remote SDK credentials");
  }
}
