// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi.util.text;

import java.util.Arrays;
import java.util.Collection;

public final class StringUtil {
  public static boolean equals(String s1, String s2) {
    return s1 == null ? s2 == null : s1.equals(s2);
  }

  public static boolean isEmpty(String s) {
    return s == null || s.isEmpty();
  }

  /** The non-empty pieces of the text between separators. */
  public static java.util.List<String> split(String s, String separator) {
    java.util.List<String> result = new java.util.ArrayList<>();
    for (String piece : s.split(java.util.regex.Pattern.quote(separator))) {
      if (!piece.isEmpty()) result.add(piece);
    }
    return result;
  }

  public static boolean isNotEmpty(String s) {
    return !isEmpty(s);
  }

  public static String nullize(String s) {
    return isEmpty(s) ? null : s;
  }

  public static String join(String[] strings, String separator) {
    return join(Arrays.asList(strings), separator);
  }

  public static String join(Collection<String> strings, String separator) {
    return String.join(separator, strings);
  }

  public static String trimStart(String s, String prefix) {
    return s.startsWith(prefix) ? s.substring(prefix.length()) : s;
  }

  public static String trimEnd(String s, String suffix) {
    return s.endsWith(suffix) ? s.substring(0, s.length() - suffix.length()) : s;
  }

  public static boolean startsWith(CharSequence text, CharSequence prefix) {
    return text.toString().startsWith(prefix.toString());
  }

  public static String convertLineSeparators(String text) {
    return text.replace("\r\n", "\n").replace('\r', '\n');
  }

  public static String toLowerCase(String s) {
    return s == null ? null : s.toLowerCase(java.util.Locale.ROOT);
  }

  public static String decapitalize(String s) {
    return s.isEmpty() ? s : Character.toLowerCase(s.charAt(0)) + s.substring(1);
  }

  public static String trimTrailing(String s, char c) {
    int end = s.length();
    while (end > 0 && s.charAt(end - 1) == c) end--;
    return s.substring(0, end);
  }

  public static boolean isEmptyOrSpaces(String s) {
    return s == null || s.trim().isEmpty();
  }

  public static String trim(String s) {
    return s == null ? null : s.trim();
  }

  public static String notNullize(String s) {
    return s == null ? "" : s;
  }

  public static String defaultIfEmpty(String s, String defaultValue) {
    return isEmpty(s) ? defaultValue : s;
  }
}
