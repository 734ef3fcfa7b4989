// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.util.text;

import com.intellij.openapi.util.Condition;

public final class UniqueNameGenerator {
  /** The name itself when the condition accepts it, else the name with " (2)", " (3)", ... */
  public static String generateUniqueName(String defaultName, Condition<? super String> validator) {
    return generateUniqueName(defaultName, "", "", validator);
  }

  /** The name itself (between prefix and suffix) when the condition accepts it, else with " (2)", " (3)", ... before the suffix. */
  public static String generateUniqueName(String defaultName, String prefix, String suffix, Condition<? super String> validator) {
    String name = prefix + defaultName + suffix;
    for (int i = 2; !validator.value(name); i++) name = prefix + defaultName + " (" + i + ")" + suffix;
    return name;
  }
}
