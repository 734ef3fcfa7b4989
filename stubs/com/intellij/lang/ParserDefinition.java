// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.lang;

import com.intellij.lexer.Lexer;
import com.intellij.openapi.project.Project;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IFileElementType;
import com.intellij.psi.tree.TokenSet;

/** How a language is parsed (registered per language: "lang.parserDefinition"). */
public interface ParserDefinition {
  Lexer createLexer(Project project);

  PsiParser createParser(Project project);

  IFileElementType getFileNodeType();

  default TokenSet getWhitespaceTokens() {
    return TokenSet.create(com.intellij.psi.TokenType.WHITE_SPACE);
  }

  TokenSet getCommentTokens();

  TokenSet getStringLiteralElements();

  PsiElement createElement(ASTNode node);

  PsiFile createFile(FileViewProvider viewProvider);
}
