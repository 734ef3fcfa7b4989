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
    // This always lowers the first character, so "URL" becomes "uRL". The IDE's version follows
    // java.beans.Introspector instead, which leaves a name whose first two letters are both
    // capitals unchanged.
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
  /** The text's lines (split at \n, \r\n or \r), empty ones left out, none trimmed. */
  public static String[] splitByLinesDontTrim(String text) {
    return Arrays.stream(text.split("\r\n|\n|\r")).filter(line -> !line.isEmpty()).toArray(String[]::new);
  }

  /** The text less one pair of the quotation characters around it, if it has them. */
  public static String unquoteString(String s, char quotationChar) {
    return s.length() > 1 && s.charAt(0) == quotationChar && s.charAt(s.length() - 1) == quotationChar ? s.substring(1, s.length() - 1) : s;
  }

  /** The text with its backslash escapes (four-digit unicode ones, \n, \t, \", \\, octal \ooo, ...) turned into the characters they stand for. */
  public static String unescapeStringCharacters(String s) {
    StringBuilder result = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c != '\\' || i + 1 == s.length()) {
        result.append(c);
        continue;
      }
      char next = s.charAt(++i);
      switch (next) {
        case 'b' -> result.append('\b');
        case 't' -> result.append('\t');
        case 'n' -> result.append('\n');
        case 'f' -> result.append('\f');
        case 'r' -> result.append('\r');
        case 'u' -> {
          if (i + 4 < s.length()) {
            result.append((char)Integer.parseInt(s.substring(i + 1, i + 5), 16));
            i += 4;
          }
          else result.append(next);
        }
        default -> {
          if (next >= '0' && next <= '7') {
            int end = i;
            while (end < s.length() && end < i + 3 && s.charAt(end) >= '0' && s.charAt(end) <= '7') end++;
            result.append((char)Integer.parseInt(s.substring(i, end), 8));
            i = end - 1;
          }
          else result.append(next);
        }
      }
    }
    return result.toString();
  }
}
