/*
 * A mutable label with a no-argument constructor and setters for its key and value, and a
 * constructor that sets both.
 */
package com.intellij.docker.agent.settings;

public class DockerLabelImpl implements DockerLabel {
  private String myKey;
  private String myValue;

  public DockerLabelImpl() {
  }

  public DockerLabelImpl(String key, String value) {
    myKey = key;
    myValue = value;
  }

  @Override
  public String getKey() {
    return myKey;
  }

  public void setKey(String key) {
    myKey = key;
  }

  @Override
  public String getValue() {
    return myValue;
  }

  public void setValue(String value) {
    myValue = value;
  }
}
