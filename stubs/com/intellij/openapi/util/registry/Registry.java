// Stand-in of the host IDE's API (not the IDE itself): the IDE's registry keys, read from the system properties
// (e.g. -Dopen.docker.projects.using.eel=true).
package com.intellij.openapi.util.registry;

public final class Registry {
  public static boolean is(String key, boolean defaultValue) {
    String value = System.getProperty(key);
    return value == null ? defaultValue : Boolean.parseBoolean(value);
  }
}
