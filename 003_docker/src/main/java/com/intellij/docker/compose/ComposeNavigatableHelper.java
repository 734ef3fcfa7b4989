package com.intellij.docker.compose;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.pom.Navigatable;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Finds where a compose file defines a service, so that the service's node in the Services view leads there.
 */
public abstract class ComposeNavigatableHelper {
  /**
   * The implementation registered as this application service; null while none is.
   */
  public static @Nullable ComposeNavigatableHelper getInstance() {
    return ApplicationManager.getApplication().getService(ComposeNavigatableHelper.class);
  }

  /**
   * The place in the file where the service of that name is defined; null when the file defines none.
   */
  public abstract @Nullable Navigatable findNavigatableComposeService(@NotNull PsiFile file, @NotNull String serviceName);
}
