/*
 * Jackson binding for the errorDetail object of a build stream line, exposing only its message.
 */
package com.intellij.docker.agent;

import com.fasterxml.jackson.annotation.JsonProperty;

public class BuildStreamErrorDetail {
  @JsonProperty("message")
  private String myMessage;

  public String getMessage() {
    return myMessage;
  }
}
