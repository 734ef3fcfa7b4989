/*
 * Turns a compose service's environment, in either of its two written forms, into one ordered map
 * of names to string values; fromList or fromMap builds it, and getVariables hands out the map
 * itself.
 */
package com.intellij.docker.compose.configuration.beans.common;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * A service's environment, written as a list of "NAME=value" or as a mapping; a name with no value
 * maps to null.
 */
public class DockerComposeEnvironment {
  private final Map<String, String> myVariables;

  private DockerComposeEnvironment(@NotNull Map<String, String> variables) {
    myVariables = variables;
  }

  public static @NotNull DockerComposeEnvironment fromList(@NotNull List<String> list) {
    Map<String, String> variables = new LinkedHashMap<>();
    for (String entry : list) {
      // Splits at the first '=' only: "A=1=2" gives A → "1=2", "A=" gives A → "", and "A" gives A
      // → null; a repeated name keeps its first place but takes the last value.
      int equals = entry.indexOf('=');
      variables.put(equals < 0 ? entry : entry.substring(0, equals), equals < 0 ? null : entry.substring(equals + 1));
    }
    return new DockerComposeEnvironment(variables);
  }

  public static @NotNull DockerComposeEnvironment fromMap(@NotNull Map<String, Object> map) {
    Map<String, String> variables = new LinkedHashMap<>();
    for (Map.Entry<String, Object> entry : map.entrySet()) {
      // Non-string values become their text, so 8080 gives "8080" and true gives "true"; a null
      // value stays null.
      variables.put(entry.getKey(), entry.getValue() == null ? null : String.valueOf(entry.getValue()));
    }
    return new DockerComposeEnvironment(variables);
  }

  public @NotNull Map<String, String> getVariables() {
    return myVariables;
  }
}
