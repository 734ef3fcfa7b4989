package com.intellij.docker.runtimes;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.pom.Navigatable;

import org.jetbrains.annotations.Nullable;

/**
 * Where a runtime leads in the editor: the file it came from and the place to open.
 */
public record DockerRuntimeNavigatable(@Nullable Navigatable navigatable, @Nullable VirtualFile virtualFile) {
  public @Nullable Navigatable getNavigatable() {
    return navigatable;
  }

  public @Nullable VirtualFile getVirtualFile() {
    return virtualFile;
  }
}
