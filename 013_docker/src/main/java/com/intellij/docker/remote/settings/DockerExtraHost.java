/*
 * Mutable hostname/IP pair with value semantics, so two hosts with the same fields are equal.
 */
package com.intellij.docker.remote.settings;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class DockerExtraHost {
  private String myHostname;
  private String myIP;

  public DockerExtraHost() {
  }

  /**
   * Copies both fields from the source host.
   */
  public DockerExtraHost(@NotNull DockerExtraHost source) {
    myHostname = source.getHostname();
    myIP = source.getIP();
  }

  public String getHostname() {
    return myHostname;
  }

  public void setHostname(String hostname) {
    myHostname = hostname;
  }

  public String getIP() {
    return myIP;
  }

  public void setIP(String IP) {
    myIP = IP;
  }

  @Override
  public boolean equals(Object o) {
    // Nulls compare equal here, and hashCode hashes the same two fields.
    return o instanceof DockerExtraHost && Objects.equals(myHostname, ((DockerExtraHost)o).myHostname) && Objects.equals(myIP, ((DockerExtraHost)o).myIP);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myHostname, myIP);
  }
}
