/*
 * Defines the keys that Dockerfile tokens are coloured by; as interface fields they are public
 * static final constants, created once when the interface is first used. The string given to each
 * is its external name, under which colour schemes store a user's choice, so renaming one drops
 * colours already set for it.
 */
package com.intellij.docker.dockerFile.highlighting.highlight;

import com.intellij.openapi.editor.DefaultLanguageHighlighterColors;
import com.intellij.openapi.editor.colors.TextAttributesKey;

import static com.intellij.openapi.editor.colors.TextAttributesKey.createTextAttributesKey;

/**
 * The colours of a Dockerfile, each as the editor's colour of its kind unless the user sets another.
 */
public interface DockerSyntaxHighlighterColors {
  TextAttributesKey KEYWORD = createTextAttributesKey("DOCKER_KEYWORD", DefaultLanguageHighlighterColors.KEYWORD);
  TextAttributesKey COMMENTS = createTextAttributesKey("DOCKER_COMMENTS", DefaultLanguageHighlighterColors.LINE_COMMENT);
  TextAttributesKey DOT = createTextAttributesKey("DOCKER_DOT", DefaultLanguageHighlighterColors.DOT);
  TextAttributesKey COMMA = createTextAttributesKey("DOCKER_COMMA", DefaultLanguageHighlighterColors.COMMA);
  TextAttributesKey NUMBER = createTextAttributesKey("DOCKER_NUMBER", DefaultLanguageHighlighterColors.NUMBER);
  TextAttributesKey STRING = createTextAttributesKey("DOCKER_STRING", DefaultLanguageHighlighterColors.STRING);
  TextAttributesKey PARENTHS = createTextAttributesKey("DOCKER_PARENTHS", DefaultLanguageHighlighterColors.PARENTHESES);
  TextAttributesKey BRACKETS = createTextAttributesKey("DOCKER_BRACKETS", DefaultLanguageHighlighterColors.BRACKETS);
}
