package com.intellij.docker.agent;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The current and total byte counts of a progress item.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class DockerProgressDetail {
  @JsonProperty("current")
  int myCurrent;

  @JsonProperty("total")
  int myTotal;
}
