/*
 * Parses a Dockerfile token stream into an AST, using the GeneratedParserUtilBase helpers on a
 * PsiBuilder. parseLight either parses the whole file through root, which is a loop of command, or
 * parses just one named rule when asked for one of the four composite types. Each command is tried
 * first as an exec-form ENTRYPOINT and then as a simple keyword-plus-arguments command, whose
 * arguments come from everything, which can contain envVariable. The level l is passed down on
 * every call for recursion_guard_. Most rules open a marker section that exit_section_ either
 * closes as a node or rolls back, so a failed attempt leaves the builder where it began.
 */
package com.intellij.plugins.docker.dockerFile.parser;

import com.intellij.lang.ASTNode;
import com.intellij.lang.LightPsiParser;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiBuilder.Marker;
import com.intellij.lang.PsiParser;
import com.intellij.plugins.docker.dockerFile.lexer.DockerTokenTypes;
import com.intellij.psi.tree.IElementType;

import static com.intellij.lang.parser.GeneratedParserUtilBase.*;
import static com.intellij.plugins.docker.dockerFile.lexer.DockerTokenTypes.*;

public class DockerfileParser implements PsiParser, LightPsiParser {

  @Override
  public ASTNode parse(IElementType t, PsiBuilder b) {
    // The tree is only complete once parseLight has closed its outer marker, so getTreeBuilt must
    // come after it.
    parseLight(t, b);
    return b.getTreeBuilt();
  }

  @Override
  public void parseLight(IElementType t, PsiBuilder b) {
    boolean r;
    // adapt_builder_ wraps the builder for the helper functions; every later call must use the
    // returned b, not the argument.
    b = adapt_builder_(t, b, this, null);
    PsiBuilder.Marker m = enter_section_(b, 0, _COLLAPSE_, null);
    // When t is a composite type, only that single rule is parsed over the input, and the result
    // is wrapped in a node of type t. Any other t parses the whole file as root.
    if (t == DockerTokenTypes.ENTRYPOINT_EXEC_COMMAND) {
      r = entrypointExecCommand(b, 0);
    }
    else if (t == DockerTokenTypes.ENV_VARIABLE) {
      r = envVariable(b, 0);
    }
    else if (t == DockerTokenTypes.EVERYTHING) {
      r = everything(b, 0);
    }
    else if (t == DockerTokenTypes.SIMPLE_COMMAND) {
      r = simpleCommand(b, 0);
    }
    else {
      r = parse_root_(t, b, 0);
    }
    // The outer section is closed as type t with TRUE_CONDITION. This lets exit_section_ take in
    // any tokens the rule left unparsed, so the whole input ends up under the root node, even
    // after a failed parse.
    exit_section_(b, 0, m, t, r, true, TRUE_CONDITION);
  }

  protected boolean parse_root_(final IElementType root, final PsiBuilder builder, final int level) {
    return root(builder, level + 1);
  }

  static boolean command(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "command")) return false;
    boolean r;
    Marker m = enter_section_(b, l, _NONE_, null);
    // The order is required. ENTRYPOINT also starts simpleCommand, and everything accepts
    // LBRACKET, STRING_LITERAL, COMMA and RBRACKET. So for ENTRYPOINT ["a","b"], trying
    // simpleCommand first would always win and ENTRYPOINT_EXEC_COMMAND would never be built.
    r = entrypointExecCommand(b, l + 1);
    if (!r) r = simpleCommand(b, l + 1);
    // On failure, commandRecover_parser_ is the recovery predicate: tokens are skipped while it
    // holds, that is, up to the next command keyword.
    exit_section_(b, l, m, null, r, false, commandRecover_parser_);
    return r;
  }

  /* ********************************************************** */
  // !(    ADD
  //           | COPY
  //           | ENTRYPOINT
  //           | ENV
  //           | EXPOSE
  //           | FROM
  //           | RUN
  //           | USER
  //           | VOLUME
  //           | WORKDIR
  //           | CMD
  //           | MAINTAINER
  //           | LABEL
  //           | STOPSIGNAL
  //           | ONBUILD
  //           | ARG
  //           )
  static boolean commandRecover(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "commandRecover")) return false;
    boolean r;
    // A _NOT_ section is a lookahead. commandRecover_0 may consume a keyword, but the section
    // rolls the builder back, so this only reports true when the next token is not a keyword, and
    // it never moves.
    Marker m = enter_section_(b, l, _NOT_, null);
    r = !commandRecover_0(b, l + 1);
    exit_section_(b, l, m, null, r, false, null);
    return r;
  }

  // ADD
  //    | COPY
  //    | ENTRYPOINT
  //    | ENV
  //    | EXPOSE
  //    | FROM
  //    | RUN
  //    | USER
  //    | VOLUME
  //    | WORKDIR
  //    | CMD
  //    | MAINTAINER
  //    | LABEL
  //    | STOPSIGNAL
  //    | ONBUILD
  //    | ARG
  private static boolean commandRecover_0(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "commandRecover_0")) return false;
    boolean r;
    // The plain section rolls back on failure. Since every alternative is a single token, at most
    // one token is consumed.
    Marker m = enter_section_(b);
    r = consumeToken(b, ADD);
    if (!r) r = consumeToken(b, COPY);
    if (!r) r = consumeToken(b, ENTRYPOINT);
    if (!r) r = consumeToken(b, ENV);
    if (!r) r = consumeToken(b, EXPOSE);
    if (!r) r = consumeToken(b, FROM);
    if (!r) r = consumeToken(b, RUN);
    if (!r) r = consumeToken(b, USER);
    if (!r) r = consumeToken(b, VOLUME);
    if (!r) r = consumeToken(b, WORKDIR);
    if (!r) r = consumeToken(b, CMD);
    if (!r) r = consumeToken(b, MAINTAINER);
    if (!r) r = consumeToken(b, LABEL);
    if (!r) r = consumeToken(b, STOPSIGNAL);
    if (!r) r = consumeToken(b, ONBUILD);
    if (!r) r = consumeToken(b, ARG);
    exit_section_(b, m, null, r);
    return r;
  }

  /* ********************************************************** */
  // ENTRYPOINT LBRACKET STRING_LITERAL(COMMA STRING_LITERAL)* RBRACKET
  public static boolean entrypointExecCommand(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "entrypointExecCommand")) return false;
    // A quick check that fails without opening a section unless the next token is ENTRYPOINT.
    if (!nextTokenIs(b, ENTRYPOINT)) return false;
    boolean r;
    Marker m = enter_section_(b);
    r = consumeToken(b, ENTRYPOINT);
    r = r && consumeToken(b, LBRACKET);
    // At least one STRING_LITERAL is required. ENTRYPOINT [] fails here, is rolled back, and
    // command then parses it as a simple command.
    r = r && consumeToken(b, STRING_LITERAL);
    r = r && entrypointExecCommand_3(b, l + 1);
    r = r && consumeToken(b, RBRACKET);
    // With r false, the section is rolled back to ENTRYPOINT, so command can retry from the same
    // token.
    exit_section_(b, m, ENTRYPOINT_EXEC_COMMAND, r);
    return r;
  }

  // (COMMA STRING_LITERAL)*
  private static boolean entrypointExecCommand_3(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "entrypointExecCommand_3")) return false;
    // A zero-or-more loop, so the result is always true. empty_element_parsed_guard_ stops the
    // loop if a pass consumed nothing, which prevents an endless loop.
    int c = current_position_(b);
    while (true) {
      if (!entrypointExecCommand_3_0(b, l + 1)) break;
      if (!empty_element_parsed_guard_(b, "entrypointExecCommand_3", c)) break;
      c = current_position_(b);
    }
    return true;
  }

  // COMMA STRING_LITERAL
  private static boolean entrypointExecCommand_3_0(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "entrypointExecCommand_3_0")) return false;
    boolean r;
    Marker m = enter_section_(b);
    // The comma and string are one unit. In ["a",] the comma is rolled back, so the RBRACKET check
    // in entrypointExecCommand sees COMMA and fails.
    r = consumeToken(b, COMMA);
    r = r && consumeToken(b, STRING_LITERAL);
    exit_section_(b, m, null, r);
    return r;
  }

  /* ********************************************************** */
  // LVARIABLE_EXPR (IDENTIFIER|STRING_LITERAL|STRING_IDENTIFIER) RBRACE
  public static boolean envVariable(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "envVariable")) return false;
    if (!nextTokenIs(b, LVARIABLE_EXPR)) return false;
    boolean r;
    Marker m = enter_section_(b);
    r = consumeToken(b, LVARIABLE_EXPR);
    r = r && envVariable_1(b, l + 1);
    r = r && consumeToken(b, RBRACE);
    exit_section_(b, m, ENV_VARIABLE, r);
    return r;
  }

  // IDENTIFIER|STRING_LITERAL|STRING_IDENTIFIER
  private static boolean envVariable_1(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "envVariable_1")) return false;
    boolean r;
    Marker m = enter_section_(b);
    // Exactly one of the three name tokens is accepted. ${a b} fails at RBRACE, and the whole ${
    // is rolled back.
    r = consumeToken(b, IDENTIFIER);
    if (!r) r = consumeToken(b, STRING_LITERAL);
    if (!r) r = consumeToken(b, STRING_IDENTIFIER);
    exit_section_(b, m, null, r);
    return r;
  }

  /* ********************************************************** */
  // (envVariable|IDENTIFIER|STRING_LITERAL|STRING_IDENTIFIER|ESCAPED_STRING_LITERAL|INTEGER_LITERAL|FLOATING_POINT_LITERAL|MULTIPLY|SEMICOLON|DIVISION|DOT
  //                                            |MINUS|'&'|'\\'|AND_AND|LBRACKET|RBRACKET|LESS|GREATER|'|'|';'|PLUS|'~'|ASSIGN|COMMA|'@'|EQUAL)*
  public static boolean everything(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "everything")) return false;
    boolean r;
    // The frame name "<everything>" is what appears in expected-token error messages for this
    // rule.
    Marker m = enter_section_(b, l, _NONE_, "<everything>");
    int c = current_position_(b);
    while (true) {
      if (!everything_0(b, l + 1)) break;
      if (!empty_element_parsed_guard_(b, "everything", c)) break;
      c = current_position_(b);
    }
    // The rule always succeeds, even on zero tokens. So a lone keyword such as RUN still yields a
    // SIMPLE_COMMAND with an empty EVERYTHING child.
    r = true;
    exit_section_(b, l, m, EVERYTHING, r, false, null);
    return r;
  }

  // envVariable|IDENTIFIER|STRING_LITERAL|STRING_IDENTIFIER|ESCAPED_STRING_LITERAL|INTEGER_LITERAL|FLOATING_POINT_LITERAL|MULTIPLY|SEMICOLON|DIVISION|DOT
  //                                            |MINUS|'&'|'\\'|AND_AND|LBRACKET|RBRACKET|LESS|GREATER|'|'|';'|PLUS|'~'|ASSIGN|COMMA|'@'|EQUAL
  private static boolean everything_0(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "everything_0")) return false;
    boolean r;
    Marker m = enter_section_(b);
    // envVariable is tried first so that ${...} is grouped into an ENV_VARIABLE node.
    // LVARIABLE_EXPR is not in the token list below, so a ${ that fails envVariable ends the loop.
    r = envVariable(b, l + 1);
    if (!r) r = consumeToken(b, IDENTIFIER);
    if (!r) r = consumeToken(b, STRING_LITERAL);
    if (!r) r = consumeToken(b, STRING_IDENTIFIER);
    if (!r) r = consumeToken(b, ESCAPED_STRING_LITERAL);
    if (!r) r = consumeToken(b, INTEGER_LITERAL);
    if (!r) r = consumeToken(b, FLOATING_POINT_LITERAL);
    if (!r) r = consumeToken(b, MULTIPLY);
    if (!r) r = consumeToken(b, SEMICOLON);
    if (!r) r = consumeToken(b, DIVISION);
    if (!r) r = consumeToken(b, DOT);
    if (!r) r = consumeToken(b, MINUS);
    // The string arguments are matched by token text rather than by element type.
    if (!r) r = consumeToken(b, "&");
      if (!r) r = consumeToken(b, "\\");
    if (!r) r = consumeToken(b, AND_AND);
    if (!r) r = consumeToken(b, LBRACKET);
    if (!r) r = consumeToken(b, RBRACKET);
    if (!r) r = consumeToken(b, LESS);
    if (!r) r = consumeToken(b, GREATER);
    if (!r) r = consumeToken(b, "|");
    if (!r) r = consumeToken(b, ";");
    if (!r) r = consumeToken(b, PLUS);
    if (!r) r = consumeToken(b, "~");
    if (!r) r = consumeToken(b, ASSIGN);
    if (!r) r = consumeToken(b, COMMA);
    if (!r) r = consumeToken(b, "@");
    // The loop stops at the first token missing from this list, for example a command keyword,
    // LBRACE or LPARENTH. A keyword there is where the next command starts.
    if (!r) r = consumeToken(b, EQUAL);
    exit_section_(b, m, null, r);
    return r;
  }

  /* ********************************************************** */
  // (command)*
  static boolean root(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "root")) return false;
    // Loops until command fails or consumes nothing. An empty file yields true with no commands.
    int c = current_position_(b);
    while (true) {
      if (!command(b, l + 1)) break;
      if (!empty_element_parsed_guard_(b, "root", c)) break;
      c = current_position_(b);
    }
    return true;
  }

  /* ********************************************************** */
  // (ENV
  //          | USER
  //          | VOLUME
  //          | EXPOSE
  //          | WORKDIR
  //          | COPY
  //          | ADD
  //          | FROM
  //          | RUN
  //          | ENTRYPOINT
  //          | CMD
  //          | MAINTAINER
  //          | LABEL
  //          | STOPSIGNAL
  //          | ONBUILD
  //          | ARG
  //          ) everything
  public static boolean simpleCommand(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "simpleCommand")) return false;
    // The quick check against all sixteen keywords. The frame name supplies the expected-token
    // error text when none of them is next.
    if (!nextTokenIs(b, "<simple command>", ADD, ARG, CMD, COPY, ENTRYPOINT, ENV, EXPOSE, FROM, LABEL, MAINTAINER, ONBUILD, RUN, STOPSIGNAL, USER, VOLUME, WORKDIR)) return false;
    boolean r;
    Marker m = enter_section_(b, l, _NONE_, "<simple command>");
    r = simpleCommand_0(b, l + 1);
    // everything always succeeds, so r here depends only on the keyword.
    r = r && everything(b, l + 1);
    exit_section_(b, l, m, SIMPLE_COMMAND, r, false, null);
    return r;
  }

  // ENV
  //          | USER
  //          | VOLUME
  //          | EXPOSE
  //          | WORKDIR
  //          | COPY
  //          | ADD
  //          | FROM
  //          | RUN
  //          | ENTRYPOINT
  //          | CMD
  //          | MAINTAINER
  //          | LABEL
  //          | STOPSIGNAL
  //          | ONBUILD
  //          | ARG
  private static boolean simpleCommand_0(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "simpleCommand_0")) return false;
    boolean r;
    Marker m = enter_section_(b);
    // The order differs from the nextTokenIs list, but only one keyword can match the single next
    // token.
    r = consumeToken(b, ENV);
    if (!r) r = consumeToken(b, USER);
    if (!r) r = consumeToken(b, VOLUME);
    if (!r) r = consumeToken(b, EXPOSE);
    if (!r) r = consumeToken(b, WORKDIR);
    if (!r) r = consumeToken(b, COPY);
    if (!r) r = consumeToken(b, ADD);
    if (!r) r = consumeToken(b, FROM);
    if (!r) r = consumeToken(b, RUN);
    if (!r) r = consumeToken(b, ENTRYPOINT);
    if (!r) r = consumeToken(b, CMD);
    if (!r) r = consumeToken(b, MAINTAINER);
    if (!r) r = consumeToken(b, LABEL);
    if (!r) r = consumeToken(b, STOPSIGNAL);
    if (!r) r = consumeToken(b, ONBUILD);
    if (!r) r = consumeToken(b, ARG);
    exit_section_(b, m, null, r);
    return r;
  }

  /**
   * Adapts commandRecover to the Parser interface so it can be passed as the recovery argument to
   * exit_section_ in command.
   */
  final static Parser commandRecover_parser_ = new Parser() {
    public boolean parse(PsiBuilder b, int l) {
      return commandRecover(b, l + 1);
    }
  };
}
