/*
 * Root PSI element of a parsed Dockerfile, made by DockerParserDefinition.createFile; it belongs
 * to DockerLanguage and reports DockerFileType.DOCKER_FILE_TYPE.
 */
package com.intellij.docker.dockerFile;

import com.intellij.extapi.psi.PsiFileBase;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.psi.FileViewProvider;

import org.jetbrains.annotations.NotNull;

public class DockerPsiFile extends PsiFileBase {
  public DockerPsiFile(@NotNull FileViewProvider viewProvider) {
    super(viewProvider, DockerLanguage.INSTANCE);
  }

  @Override
  public @NotNull FileType getFileType() {
    return DockerFileType.DOCKER_FILE_TYPE;
  }
}
