/*
 * Wraps one parsed Dockerfile syntax node as a PSI element, adding nothing to its
 * ASTWrapperPsiElement base.
 */
package com.intellij.plugins.docker.dockerFile.parser.impl;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;

import org.jetbrains.annotations.NotNull;

public class DockerFileSimpleCommandImpl extends ASTWrapperPsiElement {
  public DockerFileSimpleCommandImpl(@NotNull ASTNode node) {
    super(node);
  }
}
