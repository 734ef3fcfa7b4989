// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.ide.util;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.pom.Navigatable;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class PsiNavigationSupport {
  private static final PsiNavigationSupport ourInstance = new PsiNavigationSupport();

  public static PsiNavigationSupport getInstance() {
    return ourInstance;
  }

  /** Opens the file in the editor at the offset: the host prints the file (relative to the project) and its line, from 1. */
  public Navigatable createNavigatable(Project project, VirtualFile file, int offset) {
    return requestFocus -> {
      String text;
      try {
        text = Files.readString(Path.of(file.getPath()));
      }
      catch (IOException e) {
        throw new UncheckedIOException(e);
      }
      long line = text.substring(0, Math.min(offset, text.length())).chars().filter(c -> c == '\n').count() + 1;
      Path path = Path.of(file.getPath());
      Path base = Path.of(project.getBasePath());
      System.out.println("[editor] " + (path.startsWith(base) ? base.relativize(path) : path) + ":" + line);
    };
  }
}
