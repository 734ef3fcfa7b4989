/*
 * Wraps a parsed Dockerfile syntax node as a PSI element, adding nothing to the
 * ASTWrapperPsiElement base.
 */
package com.intellij.plugins.docker.dockerFile.parser.impl;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;

import org.jetbrains.annotations.NotNull;

public class DockerFileEntrypointExecCommandImpl extends ASTWrapperPsiElement {
  public DockerFileEntrypointExecCommandImpl(@NotNull ASTNode node) {
    super(node);
  }
}
