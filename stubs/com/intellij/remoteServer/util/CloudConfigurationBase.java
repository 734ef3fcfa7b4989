// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.remoteServer.util;

import com.intellij.remoteServer.configuration.ServerConfiguration;

public abstract class CloudConfigurationBase<Self extends CloudConfigurationBase<Self>> extends ServerConfiguration {
  private String myEmail;
  private String myPassword;

  public String getEmail() {
    return myEmail;
  }

  public String getPassword() {
    return myPassword;
  }

  public void setPassword(String password) {
    myPassword = password;
  }
}
