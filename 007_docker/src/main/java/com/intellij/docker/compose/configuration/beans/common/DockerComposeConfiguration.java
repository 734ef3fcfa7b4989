package com.intellij.docker.compose.configuration.beans.common;

import com.intellij.docker.compose.configuration.beans.v1.DockerComposeConfigurationV1;
import com.intellij.docker.compose.configuration.beans.v2.DockerComposeConfigurationV2;

import org.jetbrains.annotations.NotNull;

/**
 * A compose project's configuration, in the layout of its version: V1 (services at the top level)
 * or V2 (versions 2 and 3, services under "services").
 */
public interface DockerComposeConfiguration {

  <T> T accept(@NotNull Visitor<T> visitor);

  interface Visitor<T> {
    T visit(@NotNull DockerComposeConfigurationV1 configuration);

    T visit(@NotNull DockerComposeConfigurationV2 configuration);
  }
}
