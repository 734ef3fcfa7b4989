/*
 * Message bundle for the Docker agent. It holds one instance over the messages.DockerAgentBundle
 * resource. The static message method looks a key up there, and the key annotation ties it to that
 * bundle.
 */
package com.intellij.docker.agent.i18n;

import com.intellij.DynamicBundle;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.PropertyKey;

public class DockerAgentBundle extends DynamicBundle {
  @NonNls
  private static final String BUNDLE = "messages.DockerAgentBundle";
  private static final DockerAgentBundle INSTANCE = new DockerAgentBundle();

  /**
   * Private, so INSTANCE stays the only instance.
   */
  private DockerAgentBundle() {
    super(BUNDLE);
  }

  @NotNull
  public static String message(@NotNull @PropertyKey(resourceBundle = BUNDLE) String key, Object @NotNull ... params) {
    // params fill the placeholders of the text found under the key.
    return INSTANCE.getMessage(key, params);
  }
}
