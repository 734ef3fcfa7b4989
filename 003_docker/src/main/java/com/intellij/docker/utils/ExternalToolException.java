package com.intellij.docker.utils;

/**
 * A tool the connection needs (an engine, a CLI) is missing or unusable; the message says which.
 */
public class ExternalToolException extends Exception {
  public ExternalToolException(String message) {
    super(message);
  }
}
