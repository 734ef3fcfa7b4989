package com.intellij.docker.remote;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.remote.RemoteCredentials;
import com.intellij.remote.ext.CredentialsEditor;
import com.intellij.remote.ext.CredentialsLanguageContribution;
import com.intellij.remote.ext.CredentialsTypeEx;
import com.intellij.remote.ext.RemoteCredentialsHandler;
import com.jetbrains.plugins.remotesdk.ui.CreateRemoteSdkForm;
import com.jetbrains.plugins.remotesdk.ui.CredentialsEditorProvider;
import com.jetbrains.plugins.remotesdk.ui.StatusPanel;

public class DockerCredentialsType extends CredentialsTypeEx<DockerCredentialsHolder> implements CredentialsEditorProvider
{
  public static final String DOCKER_PREFIX = "docker://";

  /**
   * Key returned by getCredentialsKey, typed so lookups through it yield a
   * DockerCredentialsHolder.
   */
  public static final Key<DockerCredentialsHolder> DOCKER_CREDENTIALS = Key.create("DOCKER_CREDENTIALS");

  public static DockerCredentialsType getInstance() {
    // Looks up the instance registered on the extension point instead of constructing one, so
    // callers share the platform-created object.
    return CredentialsTypeEx.EP_NAME.findExtension(DockerCredentialsType.class);
  }

  public DockerCredentialsType() {
    super("Docker", DOCKER_PREFIX);
  }

  public Key<DockerCredentialsHolder> getCredentialsKey() {
    return DOCKER_CREDENTIALS;
  }

  @Override
  public RemoteCredentialsHandler getHandler(final DockerCredentialsHolder credentials) {
    return new DockerCredentialsHandler(credentials);
  }

  @Override
  public DockerCredentialsHolder createCredentials() {
    return new DockerCredentialsHolder();
  }

  /**
   * Only a DockerEditableCredentialsContribution qualifies; any other contribution, and null,
   * gives false.
   */
  public boolean isAvailable(CredentialsLanguageContribution languageContribution) {
    return languageContribution instanceof DockerEditableCredentialsContribution;
  }

  public CredentialsEditor createEditor(Project project, CredentialsLanguageContribution languageContribution, StatusPanel statusPanel) {
    // Each call builds a fresh editor bound to the given status panel, which shows its
    // image-listing progress, and to the language's contribution, which lists the images.
    return new DockerCredentialsEditor(languageContribution, statusPanel);
  }

  public String getDefaultInterpreterPath(CreateRemoteSdkForm.BundleAccessor bundleAccessor) {
    // The default path is not fixed in code but read from the caller's message bundle by key.
    return bundleAccessor.message("remote.interpreter.docker.default.interpreter.path");
  }

  @Override
  public RemoteCredentials createRemoteCredentials(DockerCredentialsHolder credentials) {
    // Always throws; this matches useRemoteCredentials returning false.
    throw new UnsupportedOperationException("Docker SDK could not produce Remote SDK credentials");
  }

  public boolean useRemoteCredentials() {
    return false;
  }

  public boolean isBrowsingAvailable() {
    return false;
  }
}
