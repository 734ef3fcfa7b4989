/*
 * A failure whose message ApiTaskBase reports as is, without the class name.
 */
package com.intellij.docker.agent;

public class ApiTaskException extends Exception {
  public ApiTaskException(String message) {
    super(message);
  }

  public ApiTaskException(Throwable cause) {
    super(cause);
  }
}
