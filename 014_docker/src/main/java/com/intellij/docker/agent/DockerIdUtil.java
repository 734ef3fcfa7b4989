/*
 * Cuts Docker IDs to their first 12 characters; shorter IDs are returned unchanged.
 */
package com.intellij.docker.agent;

public class DockerIdUtil {
  private static final int ID_SHORT_LENGTH = 12;

  public static String shortedId(String id) {
    return id.length() > ID_SHORT_LENGTH ? id.substring(0, ID_SHORT_LENGTH) : id;
  }
}
