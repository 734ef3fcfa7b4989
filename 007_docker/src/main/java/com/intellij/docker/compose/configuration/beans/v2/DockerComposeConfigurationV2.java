package com.intellij.docker.compose.configuration.beans.v2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.intellij.docker.compose.configuration.beans.common.DockerComposeConfiguration;
import com.intellij.docker.compose.configuration.beans.common.DockerComposeService;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * The layout of versions 2 and 3: the version, and the services under "services"; other top-level
 * keys (networks, volumes, ...) are not held.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DockerComposeConfigurationV2 implements DockerComposeConfiguration {
  private String version;
  private Map<String, DockerComposeService> services = new LinkedHashMap<>();

  public String getVersion() {
    return version;
  }

  public @NotNull Map<String, DockerComposeService> getServices() {
    return services;
  }

  @Override
  public <T> T accept(@NotNull Visitor<T> visitor) {
    return visitor.visit(this);
  }
}
