/*
 * Tells the platform how to build Dockerfile syntax trees: DockerLexer splits the text,
 * DockerfileParser builds nodes under the FILE root type, and each node becomes PSI through
 * DockerTokenTypes.Factory while the root becomes a DockerPsiFile. The whitespace and comment sets
 * name the tokens the parser passes over.
 */
package com.intellij.docker.dockerFile;

import com.intellij.docker.dockerFile.lexer.DockerLexer;
import com.intellij.docker.dockerFile.lexer.DockerTokenTypeSets;
import com.intellij.lang.ASTNode;
import com.intellij.lang.ParserDefinition;
import com.intellij.lang.PsiParser;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.project.Project;
import com.intellij.plugins.docker.dockerFile.lexer.DockerTokenTypes;
import com.intellij.plugins.docker.dockerFile.parser.DockerfileParser;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IFileElementType;
import com.intellij.psi.tree.TokenSet;

import org.jetbrains.annotations.NotNull;

/**
 * Dockerfiles are read by {@link DockerLexer} and parsed by {@link DockerfileParser}.
 */
public class DockerParserDefinition implements ParserDefinition {
  /**
   * One root node type shared by every Dockerfile, tied to DockerLanguage.INSTANCE.
   */
  private static final IFileElementType FILE = new IFileElementType(DockerLanguage.INSTANCE);

  @Override
  public @NotNull Lexer createLexer(Project project) {
    // A new lexer for each call, since DockerLexer keeps the tokens of its last start in its own
    // fields.
    return new DockerLexer();
  }

  @Override
  public @NotNull PsiParser createParser(Project project) {
    return new DockerfileParser();
  }

  @Override
  public @NotNull IFileElementType getFileNodeType() {
    return FILE;
  }

  @Override
  public @NotNull TokenSet getWhitespaceTokens() {
    // DockerLexer marks blank runs and backslash continuations as TokenType.WHITE_SPACE, so those
    // tokens are skipped only if this set holds that type.
    return DockerTokenTypeSets.WHITESPACES;
  }

  @Override
  public @NotNull TokenSet getCommentTokens() {
    return DockerTokenTypeSets.COMMENTS;
  }

  @Override
  public @NotNull TokenSet getStringLiteralElements() {
    return DockerTokenTypeSets.STRING_LITERALS;
  }

  @Override
  public @NotNull PsiElement createElement(ASTNode node) {
    return DockerTokenTypes.Factory.createElement(node);
  }

  @Override
  public @NotNull PsiFile createFile(@NotNull FileViewProvider viewProvider) {
    return new DockerPsiFile(viewProvider);
  }
}
