/*
 * Holds a version 1 compose file, where every top-level key names a service, and lets a visitor
 * act on it as that layout.
 */
package com.intellij.docker.compose.configuration.beans.v1;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.intellij.docker.compose.configuration.beans.common.DockerComposeConfiguration;
import com.intellij.docker.compose.configuration.beans.common.DockerComposeService;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * The version 1 layout: each top-level key is a service.
 */
public class DockerComposeConfigurationV1 implements DockerComposeConfiguration {
  private final Map<String, DockerComposeService> myServices = new LinkedHashMap<>();

  /**
   * Jackson calls this for each top-level key it has no property for, which here is every key; a
   * repeated name replaces the earlier service but keeps its place.
   */
  @JsonAnySetter
  void addService(String name, DockerComposeService service) {
    myServices.put(name, service);
  }

  public @NotNull Map<String, DockerComposeService> getServices() {
    return myServices;
  }

  @Override
  public <T> T accept(@NotNull Visitor<T> visitor) {
    return visitor.visit(this);
  }
}
