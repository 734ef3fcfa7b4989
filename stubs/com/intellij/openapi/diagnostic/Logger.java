// Stand-in of the host IDE's API (not the IDE itself): writes warnings and errors to stderr.
package com.intellij.openapi.diagnostic;

public class Logger {
  private static final boolean DEBUG = Boolean.getBoolean("host.debug");
  private final String myName;

  private Logger(String name) {
    myName = name;
  }

  public static Logger getInstance(Class<?> cl) {
    return new Logger(cl.getName());
  }

  public static Logger getInstance(String name) {
    return new Logger(name);
  }

  public boolean isDebugEnabled() {
    return DEBUG;
  }

  public boolean isTraceEnabled() {
    return false;
  }

  public void trace(String message) {
  }

  public void debug(String message) {
    if (DEBUG) print("DEBUG", message, null);
  }

  public void debug(Throwable t) {
    if (DEBUG) print("DEBUG", "", t);
  }

  public void debug(String message, Throwable t) {
    if (DEBUG) print("DEBUG", message, t);
  }

  /** The message with the details after it. */
  public void debug(String message, Object... details) {
    if (DEBUG) print("DEBUG", message + java.util.Arrays.toString(details), null);
  }

  public void info(String message) {
    // Printed only under -Dhost.debug; the IDE logs info by default.
    if (DEBUG) print("INFO", message, null);
  }

  public void info(Throwable t) {
    if (DEBUG) print("INFO", "", t);
  }

  public void info(String message, Throwable t) {
    if (DEBUG) print("INFO", message, t);
  }

  public void warn(String message) {
    print("WARN", message, null);
  }

  public void warn(Throwable t) {
    // Stack trace only in debug mode; the IDE always logs it.
    print("WARN", String.valueOf(t), DEBUG ? t : null);
  }

  public void warn(String message, Throwable t) {
    print("WARN", message + ": " + t, DEBUG ? t : null);
  }

  public void error(String message) {
    print("ERROR", message, null);
  }

  public void error(Throwable t) {
    print("ERROR", String.valueOf(t), t);
  }

  public void error(String message, Throwable t) {
    print("ERROR", message, t);
  }

  private void print(String level, String message, Throwable t) {
    System.err.println("[" + level + "] " + myName.substring(myName.lastIndexOf('.') + 1) + ": " + message);
    if (t != null) t.printStackTrace();
  }
}
