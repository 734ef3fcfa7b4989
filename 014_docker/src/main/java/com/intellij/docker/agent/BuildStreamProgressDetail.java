/*
 * Jackson binding for the progressDetail object of a build stream line. Current, total and start
 * are all kept as strings, so a caller must parse them to get numbers.
 */
package com.intellij.docker.agent;

import com.fasterxml.jackson.annotation.JsonProperty;

public class BuildStreamProgressDetail {
  @JsonProperty("current")
  private String myCurrent;

  @JsonProperty("total")
  private String myTotal;

  @JsonProperty("start")
  private String myStart;

  public String getCurrent() {
    return myCurrent;
  }

  public String getTotal() {
    return myTotal;
  }

  public String getStart() {
    return myStart;
  }
}
