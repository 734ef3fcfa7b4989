// Stand-in of the host IDE (not the IDE itself): a file opened in its editor, printed: each token with its type and
// colour keys (the language's highlighter), then its parse tree (the language's parser definition): the nodes the
// parser made, with where they stand and their text, and the error elements with their messages.
package com.intellij.host;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ParserDefinition;
import com.intellij.lang.impl.PsiBuilderImpl;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeManager;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.fileTypes.SyntaxHighlighter;
import com.intellij.openapi.fileTypes.SyntaxHighlighterFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiElement;
import com.intellij.psi.TokenType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

final class FileView {
  static void print(Project project, String path) throws Exception {
    Path file = Path.of(project.getBasePath()).resolve(path);
    String text = Files.readString(file);
    FileType type = FileTypeManager.getInstance().getFileTypeByFileName(file.getFileName().toString());
    System.out.println("file type: " + (type == null ? "none" : type.getName()));
    if (!(type instanceof LanguageFileType languageType)) return;
    String language = languageType.getLanguage().getID();
    SyntaxHighlighterFactory factory = extension("com.intellij.lang.syntaxHighlighterFactory", language);
    if (factory != null) {
      SyntaxHighlighter highlighter = factory.getSyntaxHighlighter(project, LocalFileSystem.getInstance().findFileByPath(file.toString()));
      Lexer lexer = highlighter.getHighlightingLexer();
      System.out.println("tokens:");
      for (lexer.start(text); lexer.getTokenType() != null; lexer.advance()) {
        if (lexer.getTokenType() == TokenType.WHITE_SPACE) continue;
        List<String> keys = new ArrayList<>();
        for (TextAttributesKey key : highlighter.getTokenHighlights(lexer.getTokenType())) keys.add(key.getExternalName());
        System.out.println("  " + at(text, lexer.getTokenStart()) + " " + lexer.getTokenType() + " " +
                           quote(text.substring(lexer.getTokenStart(), lexer.getTokenEnd())) + (keys.isEmpty() ? "" : " " + String.join("+", keys)));
      }
    }
    ParserDefinition definition = extension("com.intellij.lang.parserDefinition", language);
    if (definition != null) {
      ASTNode root = definition.createParser(project).parse(definition.getFileNodeType(),
                                                            new PsiBuilderImpl(definition, definition.createLexer(project), text));
      System.out.println("tree:");
      print(root, text, "  ");
    }
  }

  private static void print(ASTNode node, String text, String indent) {
    if (node.getElementType() == TokenType.ERROR_ELEMENT) {
      System.out.println(indent + "error at " + at(text, node.getStartOffset()) + ": " + node.getErrorMessage());
      return;
    }
    PsiElement psi = node.getPsi();
    System.out.println(indent + node.getElementType() + (psi == null ? "" : " (" + psi.getClass().getSimpleName() + ")") + " " +
                       at(text, node.getStartOffset()) + " " + quote(node.getText()));
    for (ASTNode child : node.getChildren()) {
      if (!child.getChildren().isEmpty() || child.getPsi() != null || child.getElementType() == TokenType.ERROR_ELEMENT) {
        print(child, text, indent + "  ");
      }
    }
  }

  /** line:column, from 1. */
  private static String at(String text, int offset) {
    int line = 1, lineStart = 0;
    for (int i = 0; i < offset; i++) {
      if (text.charAt(i) == '\n') {
        line++;
        lineStart = i + 1;
      }
    }
    return line + ":" + (offset - lineStart + 1);
  }

  private static String quote(String text) {
    String shown = text.length() > 60 ? text.substring(0, 57) + "..." : text;
    return "'" + shown.replace("\n", "\\n") + "'";
  }

  @SuppressWarnings("unchecked")
  private static <T> T extension(String epName, String language) throws ReflectiveOperationException {
    for (PluginDescriptor.Extension extension : PluginDescriptor.getInstance().getExtensions(epName)) {
      if (language.equals(extension.attributes.get("language"))) {
        return (T)ComponentContainer.instantiate(Class.forName(extension.implementationClass()), null);
      }
    }
    return null;
  }
}
