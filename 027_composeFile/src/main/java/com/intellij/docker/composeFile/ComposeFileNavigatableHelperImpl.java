/*
 * Finds the key of a named entry under the top-level "services" mapping of a compose file and
 * turns it into something the IDE can navigate to. Returns null when the file is not YAML, the
 * entry is absent, or no navigatable can be built.
 */
package com.intellij.docker.composeFile;

import com.intellij.docker.compose.ComposeNavigatableHelper;
import com.intellij.ide.util.PsiNavigationSupport;
import com.intellij.pom.Navigatable;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.yaml.psi.YAMLKeyValue;

public class ComposeFileNavigatableHelperImpl extends ComposeNavigatableHelper {
  @Nullable
  @Override
  public Navigatable findNavigatableComposeService(@NotNull PsiFile file, @NotNull String serviceName) {
    return ComposeFileReferenceResolver.SERVICES.resolveByName(file, serviceName)
      .map(YAMLKeyValue::getKey)
      .flatMap(ComposeFileNavigatableHelperImpl::toNavigatable)
      .orElse(null);
  }

  /**
   * Uses the element directly when it is already navigatable. Otherwise it builds a navigatable at
   * the element's text offset in the file's virtual file, or yields empty if that file has none.
   */
  private static @NotNull Optional<Navigatable> toNavigatable(@NotNull PsiElement psi) {
    return (psi instanceof Navigatable)
           ? Optional.of((Navigatable)psi)
           : Optional.of(psi.getContainingFile())
             .map(PsiFile::getVirtualFile)
             .map(vFile -> PsiNavigationSupport.getInstance()
               .createNavigatable(psi.getProject(), vFile, psi.getTextOffset()));
  }
}
