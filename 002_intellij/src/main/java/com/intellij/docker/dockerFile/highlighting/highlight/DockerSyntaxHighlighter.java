/*
 * Maps Dockerfile lexer token types to editor text attribute keys so the editor can color each
 * token. The constructor fills keys1 once, adding keyword groups a whole token set at a time and
 * other tokens one by one. getTokenHighlights then looks up each token produced by a fresh
 * DockerLexer in both maps and packs the keys2 entry ahead of the keys1 entry. Nothing in this
 * class writes keys2; because it is protected, a subclass can add entries there.
 */
package com.intellij.docker.dockerFile.highlighting.highlight;

import com.intellij.docker.dockerFile.lexer.DockerLexer;
import com.intellij.docker.dockerFile.lexer.DockerTokenTypeSets;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.fileTypes.SyntaxHighlighterBase;
import com.intellij.plugins.docker.dockerFile.lexer.DockerTokenTypes;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class DockerSyntaxHighlighter extends SyntaxHighlighterBase {

  /**
   * Filled by fillMap and putTokenType. A later put for the same token type replaces the earlier
   * key.
   */
  protected final Map<IElementType, TextAttributesKey> keys1 = new HashMap<IElementType, TextAttributesKey>();
  protected final Map<IElementType, TextAttributesKey> keys2 = new HashMap<IElementType, TextAttributesKey>();

  public DockerSyntaxHighlighter() {

    fillMap(DockerTokenTypeSets.COMMANDS, DockerSyntaxHighlighterColors.KEYWORD);
    fillMap(DockerTokenTypeSets.UNARY_OPERATIONS, DockerSyntaxHighlighterColors.KEYWORD);
    // EMPTY is in both UNARY_OPERATIONS and BINARY_OPERATIONS. It is written twice with the same
    // KEYWORD key, so the second write changes nothing.
    fillMap(DockerTokenTypeSets.BINARY_OPERATIONS, DockerSyntaxHighlighterColors.KEYWORD);

    // comments
    putTokenType(DockerTokenTypeSets.SINGLE_LINE_COMMENT, DockerSyntaxHighlighterColors.COMMENTS);

    // dots
    putTokenType(DockerTokenTypes.DOT, DockerSyntaxHighlighterColors.DOT);

    // comas
    putTokenType(DockerTokenTypes.COMMA, DockerSyntaxHighlighterColors.COMMA);

    // numbers
    putTokenType(DockerTokenTypes.INTEGER_LITERAL, DockerSyntaxHighlighterColors.NUMBER);
    putTokenType(DockerTokenTypes.FLOATING_POINT_LITERAL, DockerSyntaxHighlighterColors.NUMBER);

    // strings
    putTokenType(DockerTokenTypes.STRING_LITERAL, DockerSyntaxHighlighterColors.STRING);

    // parenths
    putTokenType(DockerTokenTypes.LVARIABLE_EXPR, DockerSyntaxHighlighterColors.PARENTHS);
    putTokenType(DockerTokenTypes.LPARENTH, DockerSyntaxHighlighterColors.PARENTHS);
    putTokenType(DockerTokenTypes.RPARENTH, DockerSyntaxHighlighterColors.PARENTHS);

    // brackets
    putTokenType(DockerTokenTypes.LBRACKET, DockerSyntaxHighlighterColors.BRACKETS);
    putTokenType(DockerTokenTypes.RBRACKET, DockerSyntaxHighlighterColors.BRACKETS);
  }

  /**
   * Delegates to the static base-class fillMap, which writes every type in the set into keys1 with
   * the same key.
   */
  protected void fillMap(TokenSet set, TextAttributesKey key) {
    SyntaxHighlighterBase.fillMap(keys1, set, key);
  }

  protected void putTokenType(IElementType type, TextAttributesKey textAttributesKey) {
    keys1.put(type, textAttributesKey);
  }

  @NotNull
  @Override
  public TextAttributesKey[] getTokenHighlights(IElementType tokenType) {
    // pack skips null arguments. A token missing from both maps gets no attributes, and a token
    // found in only one map gets that single key.
    return pack(keys2.get(tokenType), keys1.get(tokenType));
  }

  @Override
  @NotNull
  public Lexer getHighlightingLexer() {
    // Returns a new lexer on every call, so highlighting passes share no lexer state.
    return new DockerLexer();
  }
}
