// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.ide;

import java.util.Map;

/** The texts of the host's own bundle that the plug-in asks for. */
public final class IdeBundle {
  private static final Map<String, String> TEXTS = Map.of(
    "configurable.DockerExtraHostConfigurable.display.name", "Extra Host");

  public static String message(String key) {
    return TEXTS.getOrDefault(key, key);
  }
}
