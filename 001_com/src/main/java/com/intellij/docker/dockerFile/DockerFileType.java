package com.intellij.docker.dockerFile;

import com.intellij.openapi.fileTypes.FileType;

import icons.DockerIcons;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

/**
 * Dockerfiles: the file names the plug-in's descriptor gives this type.
 */
public final class DockerFileType implements FileType {
  public static final DockerFileType DOCKER_FILE_TYPE = new DockerFileType();

  private DockerFileType() {
  }

  @Override
  public @NotNull String getName() {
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

  @Override
  public boolean isBinary() {
    return false;
  }
}
