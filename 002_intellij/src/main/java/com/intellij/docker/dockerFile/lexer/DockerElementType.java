package com.intellij.docker.dockerFile.lexer;

import com.intellij.docker.dockerFile.DockerLanguage;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;

/**
 * A token or node type of the Dockerfile language.
 */
public class DockerElementType extends IElementType {
  public DockerElementType(@NotNull String debugName) {
    super(debugName, DockerLanguage.INSTANCE);
  }
}
