/*
 * Resolves localized Compose strings from the resources.DockerCompose bundle through one shared
 * instance. message formats a key with its parameters at once, while messagePointer returns a
 * Supplier that defers the lookup until it is read.
 */
package com.intellij.docker.composeFile.i18n;

import com.intellij.DynamicBundle;

import java.util.function.Supplier;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.PropertyKey;

public class DockerComposeBundle extends DynamicBundle {
  @NonNls
  private static final String BUNDLE = "resources.DockerCompose";
  private static final DockerComposeBundle INSTANCE = new DockerComposeBundle();

  private DockerComposeBundle() {
    super(BUNDLE);
  }

  @NotNull
  public static String message(@NotNull @PropertyKey(resourceBundle = BUNDLE) String key, Object @NotNull ... params) {
    return INSTANCE.getMessage(key, params);
  }

  @NotNull
  public static Supplier<String> messagePointer(@NotNull @PropertyKey(resourceBundle = BUNDLE) String key, Object @NotNull ... params) {
    return INSTANCE.getLazyMessage(key, params);
  }
}
