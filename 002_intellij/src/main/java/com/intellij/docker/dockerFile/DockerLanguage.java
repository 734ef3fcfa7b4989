/*
 * Single shared instance of the Dockerfile language, which the file node type, PSI file and
 * element types point to.
 */
package com.intellij.docker.dockerFile;

import com.intellij.lang.Language;

/**
 * The language of Dockerfiles.
 */
public final class DockerLanguage extends Language {
  public static final DockerLanguage INSTANCE = new DockerLanguage();

  private DockerLanguage() {
    super("Dockerfile");
  }
}
