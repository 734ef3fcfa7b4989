/*
 * Gives a parsed Dockerfile syntax node a PSI element, with no behaviour beyond the
 * ASTWrapperPsiElement it extends.
 */
package com.intellij.plugins.docker.dockerFile.parser.impl;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;

import org.jetbrains.annotations.NotNull;

public class DockerFileEnvVariableImpl extends ASTWrapperPsiElement {
  public DockerFileEnvVariableImpl(@NotNull ASTNode node) {
    super(node);
  }
}
