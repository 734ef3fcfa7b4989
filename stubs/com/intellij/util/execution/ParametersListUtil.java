// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.util.execution;

import java.util.ArrayList;
import java.util.List;

public final class ParametersListUtil {
  /** Splits a command line at white space outside double quotes; the quotes are dropped. */
  public static String[] parseToArray(String string) {
    List<String> result = new ArrayList<>();
    StringBuilder current = null;
    boolean quoted = false;
    for (char c : string.toCharArray()) {
      if (c == '"') {
        quoted = !quoted;
        if (current == null) current = new StringBuilder();
      }
      else if (Character.isWhitespace(c) && !quoted) {
        if (current != null) result.add(current.toString());
        current = null;
      }
      else {
        if (current == null) current = new StringBuilder();
        current.append(c);
      }
    }
    if (current != null) result.add(current.toString());
    return result.toArray(new String[0]);
  }

  public static List<String> parse(String string) {
    return new ArrayList<>(List.of(parseToArray(string)));
  }

  /** The command line that splits back into these parameters: one with white space (or none at all) goes in double quotes. */
  public static String join(List<String> parameters) {
    StringBuilder result = new StringBuilder();
    for (String parameter : parameters) {
      if (result.length() > 0) result.append(' ');
      result.append(parameter.isEmpty() || parameter.chars().anyMatch(Character::isWhitespace) ? '"' + parameter + '"' : parameter);
    }
    return result.toString();
  }

  public static String join(String... parameters) {
    return join(List.of(parameters));
  }
}
