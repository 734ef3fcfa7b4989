package com.intellij.docker.registry;

import com.intellij.docker.agent.DockerAuthConfig;

import org.jetbrains.annotations.NotNull;

/**
 * An image registry the user logs in to: its address and the account.
 */
public class DockerRegistryConfiguration {
  private String myAddress;
  private String myUsername;
  private String myPassword;
  private String myEmail;

  public void setAddress(String address) {
    myAddress = address;
  }

  public void setUsername(String username) {
    myUsername = username;
  }

  public void setPassword(String password) {
    myPassword = password;
  }

  public void setEmail(String email) {
    myEmail = email;
  }

  /**
   * A snapshot: later changes of this configuration do not reach it.
   */
  public @NotNull DockerAuthConfig getAuthConfig() {
    String address = myAddress;
    String username = myUsername;
    String password = myPassword;
    String email = myEmail;
    return new DockerAuthConfig() {
      @Override
      public String getUsername() {
        return username;
      }

      @Override
      public String getPassword() {
        return password;
      }

      @Override
      public String getEmail() {
        return email;
      }

      @Override
      public String getServerAddress() {
        return address;
      }
    };
  }
}
