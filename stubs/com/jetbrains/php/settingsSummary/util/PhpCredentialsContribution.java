// Stand-in of a language plug-in's API (not the plug-in itself).
package com.jetbrains.php.settingsSummary.util;

/** What the language's settings summary asks of one credentials type. */
public interface PhpCredentialsContribution<T> {
  void collectSettings(T credentials, StringBuilder output);

  String validate(T credentials);

  String getConnectionPresentableName(T credentials);
}
