/*
 * Holds one Docker registry's name, address and username, while the password and email come from
 * CloudConfigurationBase. getAuthConfig bundles all five into an agent auth object. isDockerHub
 * and hasUserData classify the registry from its stored fields.
 */
package com.intellij.docker.registry;

import com.intellij.docker.agent.DockerAuthConfig;
import com.intellij.docker.agent.DockerAuthConfigImpl;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remoteServer.util.CloudConfigurationBase;

public class DockerRegistryConfiguration extends CloudConfigurationBase<DockerRegistryConfiguration> {

  public static final String DOCKER_HUB_ADDRESS = "registry.hub.docker.com";

  public static final String[] PROVIDER_ADDRESSES = new String[] {"quay.io",};

  private String myName;
  private String myAddress;
  private String  myUsername;


  public String getName() {
    return myName;
  }

  public void setName(String name) {
    myName = name;
  }

  /**
   * Fluent form of setName that returns this so calls can be chained.
   */
  public DockerRegistryConfiguration withName(String name) {
    setName(name);
    return this;
  }

  public String getAddress() {
    return myAddress;
  }

  public void setAddress(String address) {
    myAddress = address;
  }

  public String getUsername() {
    return myUsername;
  }

  public void setUsername(String username) {
    myUsername = username;
  }

  /**
   * Creates a new object on each call, so later changes to this configuration do not affect auth
   * objects already returned.
   */
  public DockerAuthConfig getAuthConfig() {
    DockerAuthConfigImpl result = new DockerAuthConfigImpl();
    result.setServerAddress(myAddress);
    result.setUsername(myUsername);
    result.setPassword(getPassword());
    result.setEmail(getEmail());
    return result;
  }

  public boolean isDockerHub() {
    // An exact, case-sensitive match. StringUtil.equals accepts null, so a registry with no
    // address is not Docker Hub.
    return StringUtil.equals(myAddress, DOCKER_HUB_ADDRESS);
  }

  public boolean hasUserData(){
    // False for both a null and an empty username.
    return StringUtil.isNotEmpty(getUsername());
  }
}
