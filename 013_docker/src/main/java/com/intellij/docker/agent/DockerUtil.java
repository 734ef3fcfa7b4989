/*
 * Static helpers that shorten hex ids, classify container status text by its prefix, and map
 * arrays into typed result arrays.
 */
package com.intellij.docker.agent;

import java.lang.reflect.Array;
import java.util.function.Function;
import java.util.regex.Pattern;

public class DockerUtil {

  private static final Pattern ID_PATTERN = Pattern.compile("[0-9a-f]+");

  private static final int ID_SHORT_LENGTH = 12;

  /**
   * Only an id made purely of lowercase hex and longer than 12 characters is cut to 12.
   * "sha256:..." contains a colon and is returned whole. id must be non-null.
   */
  public static String shortedId(String id) {
    if (id.length() > ID_SHORT_LENGTH) {
      if (ID_PATTERN.matcher(id).matches()) {
        return id.substring(0, ID_SHORT_LENGTH);
      }
    }
    return id;
  }

  public static boolean isStartedStatus(String status) {
    // A null status counts as started.
    return status == null || status.startsWith("Up");
  }

  public static boolean isStoppedStatus(String status) {
    // A null status counts as not stopped, and "Created" counts as stopped.
    return status != null && (status.startsWith("Exited") || status.startsWith("Created"));
  }

  /**
   * The array of what the function makes of each element, in order.
   */
  public static <T, R> R[] mapArray(T[] array, Class<R> resultClass, Function<? super T, ? extends R> function) {
    @SuppressWarnings("unchecked") R[] result = (R[])Array.newInstance(resultClass, array.length);
    for (int i = 0; i < array.length; i++) {
      result[i] = function.apply(array[i]);
    }
    return result;
  }
}
