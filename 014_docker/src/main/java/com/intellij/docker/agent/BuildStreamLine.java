/*
 * Jackson binding for one JSON object of a build stream. Each field takes the key named in its
 * @JsonProperty and stays null when that key is absent, so a caller checks which getters are
 * non-null to see what kind of line it got.
 */
package com.intellij.docker.agent;

import com.fasterxml.jackson.annotation.JsonProperty;

public class BuildStreamLine {
  @JsonProperty("stream")
  private String myStream;

  @JsonProperty("status")
  private String myStatus;

  /**
   * Nested object bound through BuildStreamErrorDetail, next to the plain-text error field below.
   */
  @JsonProperty("errorDetail")
  private BuildStreamErrorDetail myErrorDetail;

  @JsonProperty("error")
  private String myError;

  @JsonProperty("id")
  private String myId;

  /**
   * Nested object bound through BuildStreamProgressDetail; progress below is kept as a separate
   * string.
   */
  @JsonProperty("progressDetail")
  private BuildStreamProgressDetail myProgressDetail;

  @JsonProperty("progress")
  private String myProgress;

  public String getStream() {
    return myStream;
  }

  public String getStatus() {
    return myStatus;
  }

  public BuildStreamErrorDetail getErrorDetail() {
    return myErrorDetail;
  }

  public String getError() {
    return myError;
  }

  public String getId() {
    return myId;
  }

  public BuildStreamProgressDetail getProgressDetail() {
    return myProgressDetail;
  }

  public String getProgress() {
    return myProgress;
  }
}
