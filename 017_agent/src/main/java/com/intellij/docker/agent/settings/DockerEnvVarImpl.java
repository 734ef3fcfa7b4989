/*
 * A mutable environment variable with a no-argument constructor and setters, and a constructor
 * that copies any DockerEnvVar.
 */
package com.intellij.docker.agent.settings;

public class DockerEnvVarImpl implements DockerEnvVar {
  private String myName;
  private String myValue;

  public DockerEnvVarImpl() {
  }

  public DockerEnvVarImpl(String name, String value) {
    myName = name;
    myValue = value;
  }

  /**
   * Copies the name and value of the given variable, so later changes to either object do not
   * affect the other.
   */
  public DockerEnvVarImpl(DockerEnvVar from) {
    this(from.getName(), from.getValue());
  }

  @Override
  public String getName() {
    return myName;
  }

  public void setName(String name) {
    myName = name;
  }

  @Override
  public String getValue() {
    return myValue;
  }

  public void setValue(String value) {
    myValue = value;
  }
}
