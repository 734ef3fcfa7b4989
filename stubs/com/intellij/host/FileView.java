// Stand-in of the host IDE (not the IDE itself): a file opened in its editor, printed: each token with its type and
// colour keys (the language's highlighter), then its parse tree (the language's parser definition): the nodes the
// parser made, with where they stand and their text, and the error elements with their messages. A YAML file (the
// IDE's own YAML support) shows the plug-in's index keys of it, each reference and where it leads, the problems the
// meta types of the plug-in's models find, and, at a line:column, what completion offers there; the models (the
// plug-in's application services that are YamlMetaTypeProviders) apply to the files its indexes keep.
package com.intellij.host;

import com.intellij.lang.ASTNode;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeManager;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.fileTypes.SyntaxHighlighter;
import com.intellij.openapi.fileTypes.SyntaxHighlighterFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.TokenType;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.paths.WebReference;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiReference;
import com.intellij.util.indexing.DataIndexer;
import com.intellij.util.indexing.FileBasedIndexExtension;
import com.intellij.util.indexing.FileContent;

import org.jetbrains.yaml.YAMLFileType;
import org.jetbrains.yaml.meta.impl.YamlMetaTypeProvider;
import org.jetbrains.yaml.meta.model.CompletionContext;
import org.jetbrains.yaml.psi.YAMLFile;
import org.jetbrains.yaml.psi.YAMLKeyValue;
import org.jetbrains.yaml.psi.YAMLScalar;

import com.intellij.platform.eel.path.EelPath;
import com.intellij.platform.eel.provider.EelMountRoot;
import com.intellij.platform.eel.provider.EelProviderKt;
import com.intellij.platform.eel.provider.LocalEelDescriptor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class FileView {
  /** Clicks the gutter icon on the line (LineMarkers.click). */
  static void click(Project project, String path, int line) {
    LineMarkers.click(PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByPath(
      Path.of(project.getBasePath()).resolve(path).toString())), line);
  }

  static void print(Project project, String path, String completeAt) throws Exception {
    Path file = Path.of(project.getBasePath()).resolve(path);
    String text = Files.readString(file);
    FileType type = FileTypeManager.getInstance().getFileTypeByFileName(file.getFileName().toString());
    System.out.println("file type: " + (type == null ? "none" : type.getName()));
    EelPath eelPath = EelProviderKt.asEelPath(file);
    if (eelPath.getDescriptor() != LocalEelDescriptor.INSTANCE) {
      // a path of an environment (a container's): where it is, and the folder of this machine it shows, if any
      EelMountRoot mount = EelProviderKt.getMountRoot(eelPath);
      System.out.println("environment: " + eelPath.getDescriptor().getMachine().getName() + " " + eelPath +
                         (mount == null ? "" : ", mount " + mount.getTargetRoot() + " -> " + mount.getSourceRoot() + (mount.getReadOnly() ? " (read-only)" : "")));
    }
    if (type == null) System.out.print(text);
    VirtualFile virtualFile = LocalFileSystem.getInstance().findFileByPath(file.toString());
    if (type == YAMLFileType.YML) {
      printYaml((YAMLFile)PsiManager.getInstance(project).findFile(virtualFile), text, completeAt);
      return;
    }
    if (!(type instanceof LanguageFileType languageType)) return;
    String language = languageType.getLanguage().getID();
    SyntaxHighlighterFactory factory = PsiManager.forLanguage("com.intellij.lang.syntaxHighlighterFactory", language);
    if (factory != null) {
      SyntaxHighlighter highlighter = factory.getSyntaxHighlighter(project, virtualFile);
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
    PsiFile psiFile = PsiManager.getInstance(project).findFile(virtualFile);
    if (psiFile != null) {
      System.out.println("tree:");
      print(psiFile.getNode(), text, "  ");
    }
  }

  private static void printYaml(YAMLFile file, String text, String completeAt) throws Exception {
    for (ASTNode node : file.getNode().getChildren()) {
      if (node.getElementType() == TokenType.ERROR_ELEMENT) System.out.println("error at " + at(text, node.getStartOffset()) + ": " + node.getErrorMessage());
    }
    boolean indexed = false;
    for (FileBasedIndexExtension<?, ?> index : ExtensionPointName.<FileBasedIndexExtension<?, ?>>create("com.intellij.fileBasedIndex").getExtensionList()) {
      if (!index.getInputFilter().acceptInput(file.getVirtualFile())) continue;
      Map<?, ?> keys = ((DataIndexer<?, ?, FileContent>)index.getIndexer()).map(FileContent.of(file.getVirtualFile(), file));
      System.out.println("index " + index.getName().getName() + ": " + keys.keySet());
      indexed |= !keys.isEmpty();
    }
    // the plug-in's meta models are for the YAML files of its kind: those its index keeps
    List<YamlMetaTypeProvider> providers = indexed ? metaTypeProviders() : List.of();
    List<PsiElement> elements = new ArrayList<>();
    collect(file, elements);
    System.out.println("references:");
    for (PsiElement element : elements) {
      for (PsiReference reference : element.getReferences()) {
        int offset = element.getTextRange().getStartOffset() + reference.getRangeInElement().getStartOffset();
        PsiElement target = reference.resolve();
        System.out.println("  " + at(text, offset) + " " + quote(reference.getRangeInElement().substring(element.getText())) + " -> " +
                           (reference instanceof WebReference web ? web.getUrl() :
                            target == null ? "unresolved" : "line " + at(text, target.getTextOffset()).split(":")[0] + " " + quote(target.getText().split("\n")[0])));
      }
    }
    System.out.println("problems:");
    ProblemsHolder holder = new ProblemsHolder();
    for (YamlMetaTypeProvider provider : providers) {
      for (PsiElement element : elements) {
        // Only key-values whose value is a scalar are checked here, through validateScalarValue;
        // the IDE's YAML meta type inspections also report unknown and missing keys, which this
        // view never prints.
        if (!(element instanceof YAMLKeyValue keyValue) || !(keyValue.getValue() instanceof YAMLScalar scalar)) continue;
        YamlMetaTypeProvider.MetaTypeProxy meta = provider.getKeyValueMetaType(keyValue);
        if (meta != null) meta.getMetaType().validateScalarValue(scalar, holder);
      }
    }
    for (ProblemsHolder.Problem problem : holder.getResults()) {
      System.out.println("  " + at(text, problem.element().getTextOffset()) + " " + quote(problem.element().getText()) + ": " + problem.description());
    }
    System.out.println("markers:");
    LineMarkers.print(file);
    if (completeAt != null) printCompletion(file, text, elements, providers, completeAt);
  }

  /** The items the references of the innermost element at the caret offer, and the meta types' items for a value there. */
  private static void printCompletion(YAMLFile file, String text, List<PsiElement> elements, List<YamlMetaTypeProvider> providers,
                                      String lineColumn) {
    String[] parts = lineColumn.split(":");
    int offset = 0;
    for (int line = 1; line < Integer.parseInt(parts[0]); line++) offset = text.indexOf('\n', offset) + 1;
    offset += Integer.parseInt(parts[1]) - 1;
    PsiElement innermost = file;
    for (PsiElement element : elements) {
      if (element.getTextRange().containsOffset(offset) && element.getTextRange().getLength() <= innermost.getTextRange().getLength()) innermost = element;
    }
    List<String> items = new ArrayList<>();
    for (PsiReference reference : innermost.getReferences()) {
      for (Object variant : reference.getVariants()) items.add(String.valueOf(variant));
    }
    // Completion here offers only reference variants and meta-type value lookups for a scalar that
    // is a key's value; the IDE's YAML meta type completion also offers keys, which this view
    // never lists.
    if (innermost instanceof YAMLScalar scalar && innermost.getParent() instanceof YAMLKeyValue keyValue) {
      String prefix = text.substring(innermost.getTextOffset(), offset).replaceFirst("^[\"']", "");
      for (YamlMetaTypeProvider provider : providers) {
        YamlMetaTypeProvider.MetaTypeProxy meta = provider.getKeyValueMetaType(keyValue);
        if (meta == null) continue;
        for (LookupElement item : meta.getMetaType().getValueLookups(scalar, new CompletionContext(prefix))) items.add(item.getLookupString());
      }
    }
    System.out.println("completion at " + lineColumn + " " + quote(innermost.getText()) + ": " + items);
  }

  private static void collect(PsiElement element, List<PsiElement> elements) {
    for (PsiElement child : element.getChildren()) {
      elements.add(child);
      collect(child, elements);
    }
  }

  /** The meta models of YAML files that the plug-in declares (as application services). */
  private static List<YamlMetaTypeProvider> metaTypeProviders() throws ClassNotFoundException {
    List<YamlMetaTypeProvider> providers = new ArrayList<>();
    for (String name : PluginDescriptor.getInstance().applicationServices.values()) {
      Class<?> cls = Class.forName(name);
      if (YamlMetaTypeProvider.class.isAssignableFrom(cls)) providers.add((YamlMetaTypeProvider)ApplicationManager.getApplication().getService(cls));
    }
    return providers;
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
}
