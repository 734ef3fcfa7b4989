/*
 * A mutable container link with a no-argument constructor and setters, and a constructor that
 * copies any DockerLink.
 */
package com.intellij.docker.agent.settings;

public class DockerLinkImpl implements DockerLink {
  private String myName;
  private String myAlias;

  public DockerLinkImpl() {
  }

  /**
   * Copies the name and alias, so later changes to the source do not affect this object.
   */
  public DockerLinkImpl(DockerLink from) {
    myName = from.getName();
    myAlias = from.getAlias();
  }

  @Override
  public String getName() {
    return myName;
  }

  public void setName(String name) {
    myName = name;
  }

  @Override
  public String getAlias() {
    return myAlias;
  }

  public void setAlias(String alias) {
    myAlias = alias;
  }
}
