/*
 * Shortens an ID made only of lowercase hex digits and longer than 12 characters to its first 12;
 * any other string comes back unchanged.
 */
package com.intellij.docker.agent;

import java.util.regex.Pattern;

public class DockerIdUtil {
  private final static Pattern ID_PATTERN = Pattern.compile("[0-9a-f]+");
  private final static int ID_SHORT_LENGTH = 12;

  public static String shortedId(String id) {
    return id.length() > ID_SHORT_LENGTH && ID_PATTERN.matcher(id).matches() ? id.substring(0, ID_SHORT_LENGTH) : id;
  }
}
