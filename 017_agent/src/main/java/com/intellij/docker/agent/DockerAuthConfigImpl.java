/*
 * A mutable DockerAuthConfig filled through its setters; each value stays null until its setter
 * runs, and a later call replaces it.
 */
package com.intellij.docker.agent;

public class DockerAuthConfigImpl implements DockerAuthConfig {
  /**
   * Setters store what they get without checking it, null and empty strings included.
   */
  private String myUsername;
  private String myPassword;
  private String myEmail;
  private String myServerAddress;

  @Override
  public String getUsername() {
    return myUsername;
  }

  public void setUsername(String username) {
    myUsername = username;
  }

  @Override
  public String getPassword() {
    return myPassword;
  }

  public void setPassword(String password) {
    myPassword = password;
  }

  @Override
  public String getEmail() {
    return myEmail;
  }

  public void setEmail(String email) {
    myEmail = email;
  }

  @Override
  public String getServerAddress() {
    return myServerAddress;
  }

  public void setServerAddress(String serverAddress) {
    myServerAddress = serverAddress;
  }
}
