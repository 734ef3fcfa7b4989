/*
 * Mutable holder behind the DockerParseCliConfig getters, filled by
 * DockerParseCliConfigurable.apply; both values are null until set, and the options array is kept
 * as passed, not copied.
 */
package com.intellij.docker.cli;

import com.intellij.docker.agent.DockerParseCliConfig;

public class DockerParseCliConfigImpl implements DockerParseCliConfig {
  private String[] myCliOptions;
  private String myJsonPath;

  @Override
  public String[] getCliOptions() {
    return myCliOptions;
  }

  public void setCliOptions(String[] cliOptions) {
    myCliOptions = cliOptions;
  }

  @Override
  public String getJsonPath() {
    return myJsonPath;
  }

  public void setJsonPath(String jsonPath) {
    myJsonPath = jsonPath;
  }
}
