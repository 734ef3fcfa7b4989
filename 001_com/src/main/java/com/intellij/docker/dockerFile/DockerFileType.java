/*
 * Declares the Dockerfile file type as one shared instance bound to the Docker language, giving
 * its name, description and icon.
 */
package com.intellij.docker.dockerFile;

import com.intellij.openapi.fileTypes.LanguageFileType;

import icons.DockerIcons;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

/**
 * Dockerfiles: the file names the plug-in's descriptor gives this type.
 */
public final class DockerFileType extends LanguageFileType {
  /**
   * The only instance, since the constructor is private; the index lookup in DockerFileSearchUtil
   * is made with it.
   */
  public static final DockerFileType DOCKER_FILE_TYPE = new DockerFileType();

  private DockerFileType() {
    super(DockerLanguage.INSTANCE);
  }

  @Override
  public @NotNull String getName() {
    // The name and the description share one string.
    return "Dockerfile";
  }

  @Override
  public @NotNull String getDescription() {
    return "Dockerfile";
  }

  @Override
  public @NotNull String getDefaultExtension() {
    return "";
  }

  @Override
  public Icon getIcon() {
    return DockerIcons.DockerFile_1;
  }
}
