package com.intellij.docker.agent;

/**
 * The docker run options to parse, split as a shell would, and the JSON file the parsed container
 * settings are written to.
 */
public interface DockerParseCliConfig {
  String[] getCliOptions();

  String getJsonPath();
}
