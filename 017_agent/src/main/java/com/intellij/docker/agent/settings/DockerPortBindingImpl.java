package com.intellij.docker.agent.settings;

public class DockerPortBindingImpl implements DockerPortBinding {
  private String myHostIp;
  private Integer myHostPort;
  private int myContainerPort;
  private String myProtocol;

  public DockerPortBindingImpl() {
  }

  public DockerPortBindingImpl(DockerPortBinding from) {
    myHostIp = from.getHostIp();
    myHostPort = from.getHostPort();
    myContainerPort = from.getContainerPort();
    myProtocol = from.getProtocol();
  }

  @Override
  public String getHostIp() {
    return myHostIp;
  }

  public void setHostIp(String hostIp) {
    myHostIp = hostIp;
  }

  @Override
  public Integer getHostPort() {
    return myHostPort;
  }

  public void setHostPort(Integer hostPort) {
    myHostPort = hostPort;
  }

  @Override
  public int getContainerPort() {
    return myContainerPort;
  }

  public void setContainerPort(int containerPort) {
    myContainerPort = containerPort;
  }

  @Override
  public String getProtocol() {
    return myProtocol;
  }

  public void setProtocol(String protocol) {
    myProtocol = protocol;
  }
}
