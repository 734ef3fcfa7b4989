/*
 * Extension point through which a language plugin pairs its credentials contribution with the
 * Docker image listing used by DockerCredentialsEditor. The editor picks the extension whose
 * contribution is the same instance, calls getImages off the UI thread, and falls back to
 * getDefaultImageName when the list is empty.
 */
package com.intellij.docker.remote;

import com.intellij.docker.DockerCloudConfiguration;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.remote.ext.CredentialsLanguageContribution;
import com.intellij.remoteServer.util.ServerRuntimeException;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public abstract class DockerCredentialsEditorLanguageContribution<T extends CredentialsLanguageContribution> {
  /**
   * Key under which implementations register; DockerCredentialsEditor scans all of them.
   */
  public static final ExtensionPointName<DockerCredentialsEditorLanguageContribution> EP_NAME = ExtensionPointName.create(
    "com.intellij.docker.remote.dockerCredentialsEditorLanguageContribution");

  @NotNull
  public abstract T getLanguageContribution();

  @NotNull
  public abstract List<String[]> getImages(@NotNull DockerCloudConfiguration configuration) throws ServerRuntimeException;

  /**
   * Overriding changes the fallback name.
   */
  public String getDefaultImageName() {
    return DockerCredentialsEditor.DEFAULT_DOCKER_IMAGE_NAME;
  }
}
