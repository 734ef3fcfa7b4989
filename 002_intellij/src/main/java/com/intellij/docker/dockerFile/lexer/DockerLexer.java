/*
 * Splits Dockerfile text into tokens all at once: start scans the whole range and records each
 * token's bounds and type in two parallel lists, which getTokenType, getTokenStart, getTokenEnd
 * and advance then walk. The only scan state is whether the next word opens a line; initialState
 * is ignored and getState always reports 0. Past the last token the type is null and both bounds
 * are the buffer end.
 */
package com.intellij.docker.dockerFile.lexer;

import com.intellij.lexer.LexerBase;
import com.intellij.plugins.docker.dockerFile.lexer.DockerTokenTypes;
import com.intellij.psi.TokenType;
import com.intellij.psi.tree.IElementType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static com.intellij.plugins.docker.dockerFile.lexer.DockerTokenTypes.*;

/**
 * Dockerfile tokens. The first word of a line is an instruction keyword when it names one, in any case (so is the
 * word after ONBUILD); a "#" there starts a comment. A backslash at the end of a line continues it. Strings in double
 * or single quotes, ${ ... } variables, $NAME, numbers, identifiers and operators; any other character is a bad one.
 */
public class DockerLexer extends LexerBase {
  /**
   * Keys are upper case; start upper-cases each candidate word before lookup.
   */
  private static final Map<String, IElementType> INSTRUCTIONS = Map.ofEntries(
    Map.entry("ADD", ADD), Map.entry("ARG", ARG), Map.entry("CMD", CMD), Map.entry("COPY", COPY), Map.entry("ENTRYPOINT", ENTRYPOINT),
    Map.entry("ENV", ENV), Map.entry("EXPOSE", EXPOSE), Map.entry("FROM", FROM), Map.entry("LABEL", LABEL),
    Map.entry("MAINTAINER", MAINTAINER), Map.entry("ONBUILD", ONBUILD), Map.entry("RUN", RUN), Map.entry("STOPSIGNAL", STOPSIGNAL),
    Map.entry("USER", USER), Map.entry("VOLUME", VOLUME), Map.entry("WORKDIR", WORKDIR));

  /**
   * Two-character entries are tried first, so "<=" is one LESS_OR_EQUAL token, not LESS then
   * ASSIGN. A character with no entry, such as a lone "&" or a "#" inside a line, becomes
   * BAD_CHARACTER.
   */
  private static final Map<String, IElementType> OPERATORS = Map.ofEntries(
    Map.entry("&&", AND_AND), Map.entry("||", OR_OR), Map.entry("==", EQUAL), Map.entry("!=", NOT_EQUAL), Map.entry("<=", LESS_OR_EQUAL),
    Map.entry(">=", GREATER_OR_EQUAL), Map.entry("+=", CONCAT), Map.entry("::", SELECTOR), Map.entry("?:", ELVIS),
    Map.entry("${", LVARIABLE_EXPR), Map.entry("[", LBRACKET), Map.entry("]", RBRACKET), Map.entry("(", LPARENTH),
    Map.entry(")", RPARENTH), Map.entry("{", LBRACE), Map.entry("}", RBRACE), Map.entry(",", COMMA), Map.entry(".", DOT),
    Map.entry("-", MINUS), Map.entry("/", DIVISION), Map.entry(":", SEMICOLON), Map.entry("=", ASSIGN), Map.entry("*", MULTIPLY),
    Map.entry("+", PLUS), Map.entry("<", LESS), Map.entry(">", GREATER), Map.entry("!", NOT), Map.entry("%", MODULO),
    Map.entry("?", QUEST));

  private CharSequence myBuffer;
  private int myEnd;
  /**
   * Index n holds the start and end offsets of the token whose type is at index n of myTypes.
   */
  private final List<int[]> myTokens = new ArrayList<>(); // start, end
  private final List<IElementType> myTypes = new ArrayList<>();
  private int myIndex;

  @Override
  public void start(CharSequence buffer, int startOffset, int endOffset, int initialState) {
    // Stored before the scan because continuation reads both.
    myBuffer = buffer;
    myEnd = endOffset;
    myTokens.clear();
    myTypes.clear();
    myIndex = 0;
    // The range's first word counts as a line's first word, so it can be an instruction or a
    // comment.
    boolean lineStart = true;
    int i = startOffset;
    while (i < endOffset) {
      char c = buffer.charAt(i);
      int from = i;
      // Checked before whitespace so the line break after the backslash does not set lineStart:
      // for RUN a \ then a line holding run b, that run is an IDENTIFIER, not RUN. A backslash
      // with other text after it falls through to the operator branch as BAD_CHARACTER.
      if (c == '\\' && continuation(i + 1) > 0) {
        // the line goes on: its next line is no instruction's start
        i = continuation(i + 1);
        add(from, i, TokenType.WHITE_SPACE);
        continue;
      }
      if (Character.isWhitespace(c)) {
        while (i < endOffset && Character.isWhitespace(buffer.charAt(i))) {
          if (buffer.charAt(i) == '\n') lineStart = true;
          i++;
        }
        add(from, i, TokenType.WHITE_SPACE);
        continue;
      }
      boolean command = lineStart;
      lineStart = false;
      // A "#" opens a comment only as a line's first word; the comment stops before the line
      // break, which the whitespace branch then takes.
      if (command && c == '#') {
        while (i < endOffset && buffer.charAt(i) != '\n') i++;
        add(from, i, DockerTokenTypeSets.SINGLE_LINE_COMMENT);
        lineStart = true;
      }
      else if (c == '"' || c == '\'') {
        i++;
        while (i < endOffset && buffer.charAt(i) != c && buffer.charAt(i) != '\n') i += buffer.charAt(i) == '\\' && i + 1 < endOffset ? 2 : 1;
        if (i < endOffset && buffer.charAt(i) == c) i++;
        add(from, i, STRING_LITERAL);
      }
      else if (Character.isDigit(c)) {
        while (i < endOffset && Character.isDigit(buffer.charAt(i))) i++;
        // A fraction needs a digit after the dot: "1.5" is FLOATING_POINT_LITERAL, "1." gives
        // INTEGER_LITERAL then DOT, and "1.2.3" gives 1.2, DOT, 3.
        boolean fraction = i + 1 < endOffset && buffer.charAt(i) == '.' && Character.isDigit(buffer.charAt(i + 1));
        if (fraction) {
          i++;
          while (i < endOffset && Character.isDigit(buffer.charAt(i))) i++;
        }
        add(from, i, fraction ? FLOATING_POINT_LITERAL : INTEGER_LITERAL);
      }
      else if (Character.isLetter(c) || c == '_' || c == '$' && i + 1 < endOffset && isWordChar(buffer.charAt(i + 1))) {
        i++;
        while (i < endOffset && isWordChar(buffer.charAt(i))) i++;
        // Locale.ROOT keeps "workdir" matching WORKDIR under a Turkish locale, where i upper-cases
        // to a dotted capital. A $ word never matches, so "$HOME" or "$1" becomes
        // STRING_IDENTIFIER; "${" takes the operator branch.
        IElementType keyword = command ? INSTRUCTIONS.get(buffer.subSequence(from, i).toString().toUpperCase(Locale.ROOT)) : null;
        add(from, i, keyword != null ? keyword : c == '$' ? STRING_IDENTIFIER : IDENTIFIER);
        // After ONBUILD the next word is again a line's first word, so in "ONBUILD run make" run
        // lexes as RUN.
        lineStart = keyword == ONBUILD;
      }
      else {
        String two = i + 2 <= endOffset ? buffer.subSequence(i, i + 2).toString() : "";
        IElementType operator = OPERATORS.get(two);
        i += operator != null ? 2 : 1;
        if (operator == null) operator = OPERATORS.getOrDefault(String.valueOf(c), TokenType.BAD_CHARACTER);
        add(from, i, operator);
      }
    }
  }

  /** After a backslash: the offset past the end of its line when only blanks stand between; else -1. */
  private int continuation(int i) {
    while (i < myEnd && (myBuffer.charAt(i) == ' ' || myBuffer.charAt(i) == '\t' || myBuffer.charAt(i) == '\r')) i++;
    // At the buffer end the end offset comes back, so a final backslash with only blanks after it
    // also counts as a continuation.
    return i < myEnd && myBuffer.charAt(i) == '\n' ? i + 1 : i >= myEnd ? i : -1;
  }

  private static boolean isWordChar(char c) {
    return Character.isLetterOrDigit(c) || c == '_';
  }

  /**
   * Both lists grow together so one index reads a token's bounds and type.
   */
  private void add(int start, int end, IElementType type) {
    myTokens.add(new int[]{start, end});
    myTypes.add(type);
  }

  @Override
  public int getState() {
    return 0;
  }

  @Override
  public IElementType getTokenType() {
    return myIndex < myTypes.size() ? myTypes.get(myIndex) : null;
  }

  @Override
  public int getTokenStart() {
    return myIndex < myTokens.size() ? myTokens.get(myIndex)[0] : myEnd;
  }

  @Override
  public int getTokenEnd() {
    return myIndex < myTokens.size() ? myTokens.get(myIndex)[1] : myEnd;
  }

  @Override
  public void advance() {
    myIndex++;
  }

  @Override
  public CharSequence getBufferSequence() {
    return myBuffer;
  }

  @Override
  public int getBufferEnd() {
    return myEnd;
  }
}
