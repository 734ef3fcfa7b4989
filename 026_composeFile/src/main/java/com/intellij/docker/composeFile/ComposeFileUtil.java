package com.intellij.docker.composeFile;

import com.intellij.docker.runtimes.ComposeDeploymentRuntime;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.patterns.PatternCondition;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.yaml.psi.YAMLFile;
import org.jetbrains.yaml.psi.YAMLKeyValue;

public final class ComposeFileUtil {
  private ComposeFileUtil() {
  }

  /**
   * Only YAML files with top-level "version" and "services" keys are compose files.
   */
  public static boolean isFromComposeFile(@NotNull PsiElement psi) {
    PsiFile file = psi.getContainingFile();
    return file instanceof YAMLFile && ComposeFileServicesIndex.isDockerComposeFile((YAMLFile)file);
  }

  public static @NotNull PatternCondition<PsiElement> fromComposeFile() {
    return new PatternCondition<>("fromComposeFile") {
      @Override
      public boolean accepts(@NotNull PsiElement psi, ProcessingContext context) {
        return isFromComposeFile(psi);
      }
    };
  }

  /**
   * The project docker-compose names after the compose file's folder when none is given; null for a file only in
   * memory.
   */
  public static @Nullable String getComposeProjectName(@NotNull YAMLKeyValue service) {
    VirtualFile file = service.getContainingFile().getOriginalFile().getVirtualFile();
    VirtualFile folder = file == null ? null : file.getParent();
    if (folder == null) return null;
    String name = ComposeDeploymentRuntime.computeErasedProjectName(folder.getName());
    return name.isEmpty() ? "default" : name;
  }
}
