/*
 * Holds the settings of one Docker connection as plain fields with getters and setters, and lets
 * the agent read them through DockerAgentConfig. The do-not-connect flag and the cache are marked
 * transient. The path mappings list is final with no setter, so callers change mappings by editing
 * the list the getter returns.
 */
package com.intellij.docker;

import com.intellij.docker.agent.DockerAgentConfig;
import com.intellij.docker.agent.settings.DockerPathMappingImpl;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.remoteServer.configuration.ServerConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * The settings of one Docker connection: the engine's API URL (unix://, tcp://, http://, https://)
 * with the TLS certificates folder, or a Docker Machine name, and the tools' paths.
 */
public class DockerCloudConfiguration extends ServerConfiguration implements DockerAgentConfig {
  /**
   * Null means no engine is set; DockerAgentConnector refuses to connect in that case.
   */
  private String myApiUrl;
  private String myCertificatesPath;
  private String myMachine;
  private String myComposeExecPath;
  /**
   * A Boolean rather than a boolean, so null is a third state next to true and false.
   */
  private Boolean myAutoDetectExePaths;
  private Map<String, String> myContributedData;
  private boolean myConnected;
  /**
   * Marked transient; the agent reads it through isDoNotConnect.
   */
  private transient boolean myDoNotConnect;
  /**
   * Final and transient: one holder per configuration, created with it and never replaced.
   */
  private final transient UserDataHolderBase myCache = new UserDataHolderBase();
  /**
   * Never null and never replaced; the getter hands out this list itself, not a copy.
   */
  private final List<DockerPathMappingImpl> myPathMappings = new ArrayList<>();

  @Override
  public String getApiUrl() {
    return myApiUrl;
  }

  public void setApiUrl(String apiUrl) {
    myApiUrl = apiUrl;
  }

  @Override
  public @Nullable String getCertificatesPath() {
    return myCertificatesPath;
  }

  public void setCertificatesPath(String certificatesPath) {
    myCertificatesPath = certificatesPath;
  }

  public @Nullable String getMachine() {
    return myMachine;
  }

  public void setMachine(String machine) {
    myMachine = machine;
  }

  public @Nullable String getComposeExecPath() {
    return myComposeExecPath;
  }

  public void setComposeExecPath(String composeExecPath) {
    myComposeExecPath = composeExecPath;
  }

  public @Nullable Boolean getAutoDetectExePaths() {
    return myAutoDetectExePaths;
  }

  public void setAutoDetectExePaths(Boolean autoDetectExePaths) {
    myAutoDetectExePaths = autoDetectExePaths;
  }

  public @Nullable Map<String, String> getContributedData() {
    return myContributedData;
  }

  public void setContributedData(Map<String, String> contributedData) {
    myContributedData = contributedData;
  }

  public boolean getConnected() {
    return myConnected;
  }

  public void setConnected(boolean connected) {
    myConnected = connected;
  }

  @Override
  public boolean isDoNotConnect() {
    return myDoNotConnect;
  }

  public void setDoNotConnect(boolean doNotConnect) {
    myDoNotConnect = doNotConnect;
  }

  public List<DockerPathMappingImpl> getPathMappings() {
    return myPathMappings;
  }

  /**
   * What is kept with the connection while the IDE runs, such as its agent for container file
   * systems; not saved.
   */
  public UserDataHolderBase getCache() {
    return myCache;
  }
}
