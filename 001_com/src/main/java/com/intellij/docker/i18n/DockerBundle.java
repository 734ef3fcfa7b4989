/*
 * Looks up localized Docker messages in the messages.DockerBundle resource bundle through one
 * shared DynamicBundle instance. The static methods either format a message at once or return a
 * supplier that looks it up when called.
 */
package com.intellij.docker.i18n;

import com.intellij.DynamicBundle;

import java.util.function.Supplier;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.PropertyKey;

public class DockerBundle extends DynamicBundle {
  @NonNls
  private static final String BUNDLE = "messages.DockerBundle";
  private static final DockerBundle INSTANCE = new DockerBundle();

  private DockerBundle() {
    super(BUNDLE);
  }

  @NotNull
  public static String message(@NotNull @PropertyKey(resourceBundle = BUNDLE) String key, Object @NotNull ... params) {
    return INSTANCE.getMessage(key, params);
  }

  @NotNull
  public static Supplier<String> messagePointer(@NotNull @PropertyKey(resourceBundle = BUNDLE) String key, Object @NotNull ... params) {
    // The returned supplier resolves the text only when its get is called, not here.
    return INSTANCE.getLazyMessage(key, params);
  }

  @NotNull
  public static String getText(@NotNull @PropertyKey(resourceBundle = BUNDLE) String key, Object @NotNull ... params) {
    // Delegates to message, so both give the same text for the same key and params.
    return message(key, params);
  }
}
