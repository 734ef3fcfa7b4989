/*
 * Supplies the Dockerfile syntax highlighter, building a new DockerSyntaxHighlighter on every
 * call; the project and file passed in play no part in it.
 */
package com.intellij.docker.dockerFile.highlighting.highlight;

import com.intellij.openapi.fileTypes.SyntaxHighlighter;
import com.intellij.openapi.fileTypes.SyntaxHighlighterFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;

public class DockerSyntaxHighlighterFactory extends SyntaxHighlighterFactory {
  @Override
  public @NotNull SyntaxHighlighter getSyntaxHighlighter(Project project, VirtualFile virtualFile) {
    return new DockerSyntaxHighlighter();
  }
}
