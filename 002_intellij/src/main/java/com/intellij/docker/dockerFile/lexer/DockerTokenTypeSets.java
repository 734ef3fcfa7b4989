/*
 * Groups Dockerfile token types into TokenSet constants so that code such as the highlighter can
 * test or color a whole category with one lookup. It also declares the single-line comment element
 * type, which DockerTokenTypes does not supply. The sets overlap: every member of INSTRACTIONS is
 * also in COMMANDS, and EMPTY is in both operation sets. One token can therefore fall into several
 * categories.
 */
package com.intellij.docker.dockerFile.lexer;

import com.intellij.plugins.docker.dockerFile.lexer.DockerTokenTypes;
import com.intellij.psi.TokenType;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;

public interface DockerTokenTypeSets {
  // comments
  IElementType SINGLE_LINE_COMMENT = new DockerElementType("SINGLE_LINE_COMMENT");

  // commands
  TokenSet COMMANDS = TokenSet.create(DockerTokenTypes.ADD,
                                      DockerTokenTypes.ENV,
                                      DockerTokenTypes.COPY,
                                      DockerTokenTypes.WORKDIR,
                                      DockerTokenTypes.EXPOSE,
                                      DockerTokenTypes.VOLUME,
                                      DockerTokenTypes.USER,
                                      DockerTokenTypes.FROM,
                                      DockerTokenTypes.RUN,
                                      DockerTokenTypes.ENTRYPOINT,
                                      DockerTokenTypes.CMD,
                                      DockerTokenTypes.MAINTAINER,

                                      DockerTokenTypes.LABEL,
                                      DockerTokenTypes.STOPSIGNAL,
                                      DockerTokenTypes.ONBUILD,

                                      DockerTokenTypes.ARG);

  /**
   * Uses the platform's generic whitespace token type rather than a Docker-specific one.
   */
  TokenSet WHITESPACES = TokenSet.create(TokenType.WHITE_SPACE);

  /**
   * Holds both plain and escaped string literals, so one membership check covers either form.
   */
  TokenSet STRING_LITERALS = TokenSet.create(DockerTokenTypes.STRING_LITERAL, DockerTokenTypes.ESCAPED_STRING_LITERAL);

  /**
   * Wraps the same SINGLE_LINE_COMMENT instance declared above, so set membership and direct
   * comparison agree.
   */
  TokenSet COMMENTS = TokenSet.create(DockerTokenTypeSets.SINGLE_LINE_COMMENT);

  /**
   * EMPTY also appears in BINARY_OPERATIONS, so it counts as both unary and binary.
   */
  TokenSet UNARY_OPERATIONS = TokenSet.create(DockerTokenTypes.NOT, DockerTokenTypes.NOT_KEYWORD, DockerTokenTypes.MINUS
    , DockerTokenTypes.EMPTY
  );

  /**
   * The first seven entries of COMMANDS, in the same order. Any token in this set is also in
   * COMMANDS.
   */
  TokenSet INSTRACTIONS = TokenSet.create(
                                          DockerTokenTypes.ADD,
                                          DockerTokenTypes.ENV,
                                          DockerTokenTypes.COPY,
                                          DockerTokenTypes.WORKDIR,
                                          DockerTokenTypes.EXPOSE,
                                          DockerTokenTypes.VOLUME,
                                          DockerTokenTypes.USER
                                          );

  /**
   * Holds both word and symbol spellings of the operators, for example EQ and EQUAL, plus AND_AND
   * and OR_OR next to AND and OR. The highlighter colors all of them as KEYWORD.
   */
  TokenSet BINARY_OPERATIONS = TokenSet.create(DockerTokenTypes.AND, DockerTokenTypes.OR

    , DockerTokenTypes.EQ
    , DockerTokenTypes.NE

    , DockerTokenTypes.GT
    , DockerTokenTypes.LT
    , DockerTokenTypes.GE
    , DockerTokenTypes.LE

    , DockerTokenTypes.INSTANCEOF

    , DockerTokenTypes.EMPTY

    , DockerTokenTypes.DIV
    , DockerTokenTypes.MOD
    , DockerTokenTypes.LESS
    , DockerTokenTypes.GREATER
    , DockerTokenTypes.GREATER_OR_EQUAL
    , DockerTokenTypes.LESS_OR_EQUAL
    , DockerTokenTypes.EQUAL
    , DockerTokenTypes.NOT_EQUAL
    , DockerTokenTypes.DIVISION
    , DockerTokenTypes.MODULO
    , DockerTokenTypes.MULTIPLY
    , DockerTokenTypes.PLUS
    , DockerTokenTypes.CONCAT

          , DockerTokenTypes.AND_AND
          , DockerTokenTypes.OR_OR

    );
}
