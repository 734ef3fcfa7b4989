package com.intellij.docker.agent.fix;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.github.dockerjava.api.model.Bind;
import com.github.dockerjava.api.model.Binds;
import com.intellij.docker.agent.CreateContainerCmdConfig;

/**
 * Reads the top-level "Binds" of a container settings file; the create command keeps binds in its
 * host config.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FixedCreateContainerCmdConfig extends CreateContainerCmdConfig {
  @JsonProperty("Binds")
  private Binds myBinds;

  @Override
  public Bind[] getBinds() {
    return myBinds == null ? null : myBinds.getBinds();
  }
}
