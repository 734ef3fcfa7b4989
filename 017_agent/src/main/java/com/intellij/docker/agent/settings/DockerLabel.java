/*
 * A container label, as a key and a value.
 */
package com.intellij.docker.agent.settings;

public interface DockerLabel {
  String getKey();

  String getValue();
}
