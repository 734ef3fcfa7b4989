// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.util.text;

import com.intellij.openapi.util.Condition;

public final class UniqueNameGenerator {
  /** The name itself when the condition accepts it, else the name with " (2)", " (3)", ... */
  public static String generateUniqueName(String defaultName, Condition<? super String> validator) {
    String name = defaultName;
    for (int i = 2; !validator.value(name); i++) name = defaultName + " (" + i + ")";
    return name;
  }
}
