// Stand-in of a language plug-in's API (not the plug-in itself).
package com.jetbrains.php;

import java.util.Map;

/** The texts of the language plug-in's bundle that the Docker plug-in asks for. */
public final class PhpBundle {
  private static final Map<String, String> TEXTS = Map.of(
    "remote.interpreter.docker.is.not.supported", "Docker interpreters are not supported here");

  public static String message(String key) {
    return TEXTS.getOrDefault(key, key);
  }
}
