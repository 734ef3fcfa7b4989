// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.psi;

import com.intellij.lang.ParserDefinition;
import com.intellij.lang.impl.PsiBuilderImpl;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeManager;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.host.ComponentContainer;
import com.intellij.host.PluginDescriptor;

import org.jetbrains.yaml.YAMLFileType;
import org.jetbrains.yaml.psi.impl.YAMLFileImpl;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** The parsed files of a project: each read from disk and parsed by its language when asked for. */
public class PsiManager {
  private final Project myProject;

  private PsiManager(Project project) {
    myProject = project;
  }

  public static PsiManager getInstance(Project project) {
    return new PsiManager(project);
  }

  public Project getProject() {
    return myProject;
  }

  /** Null for a folder, a file of no language, or one whose language has no parser. */
  public PsiFile findFile(VirtualFile file) {
    if (file == null || file.isDirectory()) return null;
    String text;
    try {
      text = Files.readString(Path.of(file.getPath()));
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    FileType type = FileTypeManager.getInstance().getFileTypeByFileName(file.getName());
    if (type == YAMLFileType.YML) return new YAMLFileImpl(new FileViewProvider(myProject, file, text));
    if (!(type instanceof LanguageFileType languageType)) return null;
    ParserDefinition definition = forLanguage("com.intellij.lang.parserDefinition", languageType.getLanguage().getID());
    if (definition == null) return null;
    PsiFile psiFile = definition.createFile(new FileViewProvider(myProject, file, text));
    if (psiFile instanceof com.intellij.extapi.psi.PsiFileBase base) {
      base.setNode(definition.createParser(myProject).parse(definition.getFileNodeType(),
                                                            new PsiBuilderImpl(definition, definition.createLexer(myProject), text)));
    }
    return psiFile;
  }

  /** The language's extension of that point (its attribute language names it), or null. */
  @SuppressWarnings("unchecked")
  public static <T> T forLanguage(String epName, String language) {
    for (PluginDescriptor.Extension extension : PluginDescriptor.getInstance().getExtensions(epName)) {
      if (language.equals(extension.attributes.get("language"))) {
        try {
          return (T)ComponentContainer.instantiate(Class.forName(extension.implementationClass()), null);
        }
        catch (ReflectiveOperationException e) {
          throw new IllegalStateException(e);
        }
      }
    }
    return null;
  }
}
