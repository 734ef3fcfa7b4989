// Stand-in of a language plug-in's API (not the plug-in itself).
package com.jetbrains.php.settingsSummary.util;

/** Writes the language's settings summary. */
public final class PhpSettingsCollector {
  /** One "NAME: VALUE" line. */
  public static void appendEntry(String name, String value, StringBuilder output) {
    output.append(name).append(": ").append(value).append('\n');
  }
}
