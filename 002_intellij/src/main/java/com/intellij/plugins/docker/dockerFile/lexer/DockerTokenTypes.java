/*
 * Declares the element types for Dockerfile parsing: four composite node types that
 * DockerfileParser builds, and the token types that parser reads, each a DockerElementType made
 * from a string name. The parser and Factory compare types by reference with ==, so each constant
 * has to be the one shared instance that these interface fields provide. Factory turns a finished
 * AST node of one of the four composite types into its PSI implementation class.
 */
package com.intellij.plugins.docker.dockerFile.lexer;

import com.intellij.docker.dockerFile.lexer.DockerElementType;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;

public interface DockerTokenTypes {
  /**
   * Composite node types. Each one names a rule in DockerfileParser, which passes it to
   * exit_section_ to mark the finished node and dispatches on it in parseLight. Factory must have
   * a branch for each of them.
   */
  IElementType ENTRYPOINT_EXEC_COMMAND = new DockerElementType("ENTRYPOINT_EXEC_COMMAND");
 IElementType ENV_VARIABLE = new DockerElementType("ENV_VARIABLE");
 IElementType EVERYTHING = new DockerElementType("EVERYTHING");
 IElementType SIMPLE_COMMAND = new DockerElementType("SIMPLE_COMMAND");
    
    /**
     * Token types. The keyword constants (ADD, COPY, RUN and the rest) are tested in
     * simpleCommand_0, in commandRecover_0 and in the nextTokenIs call of simpleCommand. A new
     * keyword has to be added to all three lists or it will not start or end a command.
     */
    IElementType ADD = new DockerElementType("ADD");
  IElementType AND = new DockerElementType("and");
  IElementType AND_AND = new DockerElementType("&&");
IElementType ARG = new DockerElementType("ARG");
  IElementType ASSIGN = new DockerElementType("=");
IElementType CMD = new DockerElementType("CMD");
  IElementType COMMA = new DockerElementType(",");
  IElementType CONCAT = new DockerElementType("+=");
   IElementType COPY = new DockerElementType("COPY");
  IElementType DIV = new DockerElementType("div");
  IElementType DIVISION = new DockerElementType("/");
  IElementType DOT = new DockerElementType(".");
  IElementType ELVIS = new DockerElementType("?:");
  IElementType EMPTY = new DockerElementType("empty");
IElementType ENTRYPOINT = new DockerElementType("ENTRYPOINT");
IElementType ENV = new DockerElementType("ENV");
  IElementType EQ = new DockerElementType("eq");
  IElementType EQUAL = new DockerElementType("==");
   IElementType ESCAPED_STRING_LITERAL = new DockerElementType("ESCAPED_STRING_LITERAL");
 IElementType EXPOSE = new DockerElementType("EXPOSE");
  IElementType FALSE = new DockerElementType("false");
  IElementType FLOATING_POINT_LITERAL = new DockerElementType("FLOATING_POINT_LITERAL");
 IElementType FROM = new DockerElementType("FROM");
  IElementType GE = new DockerElementType("ge");
  IElementType GREATER = new DockerElementType(">");
  IElementType GREATER_OR_EQUAL = new DockerElementType(">=");
  IElementType GT = new DockerElementType("gt");
   IElementType IDENTIFIER = new DockerElementType("IDENTIFIER");
  IElementType INSTANCEOF = new DockerElementType("instanceof");
   IElementType INTEGER_LITERAL = new DockerElementType("INTEGER_LITERAL");
 IElementType LABEL = new DockerElementType("LABEL");
  IElementType LBRACE = new DockerElementType("{");
  IElementType LBRACKET = new DockerElementType("[");
  IElementType LE = new DockerElementType("le");
  IElementType LESS = new DockerElementType("<");
  IElementType LESS_OR_EQUAL = new DockerElementType("<=");
  IElementType LPARENTH = new DockerElementType("(");
  IElementType LT = new DockerElementType("lt");
   /**
    * Opens the envVariable rule, which then expects exactly one name token and RBRACE, as in
    * ${HOME}.
    */
   IElementType LVARIABLE_EXPR= new DockerElementType("${");
 IElementType MAINTAINER = new DockerElementType("MAINTAINER");
  IElementType MINUS = new DockerElementType("-");
  IElementType MOD = new DockerElementType("mod");
  IElementType MODULO = new DockerElementType("%");
  IElementType MULTIPLY = new DockerElementType("*");
  IElementType NE = new DockerElementType("ne");
  IElementType NOT = new DockerElementType("!");
  IElementType NOT_EQUAL = new DockerElementType("!=");
  IElementType NOT_KEYWORD = new DockerElementType("not");
  IElementType NULL = new DockerElementType("null");
 IElementType ONBUILD = new DockerElementType("ONBUILD");
  IElementType OR = new DockerElementType("or");
  IElementType OR_OR = new DockerElementType("||");
  IElementType PLUS = new DockerElementType("+");
  IElementType QUEST = new DockerElementType("?");
  IElementType RBRACE = new DockerElementType("}");
  IElementType RBRACKET = new DockerElementType("]");
  IElementType RPARENTH = new DockerElementType(")");
IElementType RUN = new DockerElementType("RUN");
   IElementType SELECTOR = new DockerElementType("::");
   IElementType SEMICOLON = new DockerElementType(":");
 IElementType STOPSIGNAL = new DockerElementType("STOPSIGNAL");
  IElementType STRING_IDENTIFIER = new DockerElementType("STRING_IDENTIFIER");
   IElementType STRING_LITERAL = new DockerElementType("STRING_LITERAL");
  IElementType TRUE = new DockerElementType("true");
  IElementType USER = new DockerElementType("USER");
 IElementType VOLUME = new DockerElementType("VOLUME");
 IElementType WORKDIR = new DockerElementType("WORKDIR");

   class Factory {
    /**
     * Matches the node's type by reference against the four composite types. A token node, or any
     * other type that reaches here, ends in AssertionError, so a new composite rule in the parser
     * needs its own branch here.
     */
    public static PsiElement createElement(ASTNode node) {
      final IElementType type = node.getElementType();
      if (type ==ENTRYPOINT_EXEC_COMMAND) {
        return new com.intellij.plugins.docker.dockerFile.parser.impl.DockerFileEntrypointExecCommandImpl(node);
      }
      else if (type ==ENV_VARIABLE) {
        return new com.intellij.plugins.docker.dockerFile.parser.impl.DockerFileEnvVariableImpl(node);
      }
      else if (type ==EVERYTHING) {
        return new com.intellij.plugins.docker.dockerFile.parser.impl.DockerFileEverythingImpl(node);
      }
      else if (type ==SIMPLE_COMMAND) {
        return new com.intellij.plugins.docker.dockerFile.parser.impl.DockerFileSimpleCommandImpl(node);
      }
      throw new AssertionError("Unknown element type: " + type);
    }
  }
}
