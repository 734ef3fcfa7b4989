/*
 * Credentials as user name, password, email and server address.
 */
package com.intellij.docker.agent;

public interface DockerAuthConfig {
  String getUsername();

  String getPassword();

  String getEmail();

  String getServerAddress();
}
