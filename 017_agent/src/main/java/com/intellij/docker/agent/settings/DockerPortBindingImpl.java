/*
 * A mutable port binding that is built in one of three ways: field by field through the setters
 * after the no-argument constructor, as a copy of another binding, or from a docker run -p string
 * that docker-java's PortBinding parser splits into its parts.
 */
package com.intellij.docker.agent.settings;

import com.github.dockerjava.api.model.PortBinding;

public class DockerPortBindingImpl implements DockerPortBinding {
  private String myHostIp;
  private Integer myHostPort;
  private int myContainerPort;
  private String myProtocol;

  public DockerPortBindingImpl() {
  }

  /**
   * A binding written as {@code docker run -p} takes it: {@code [[HOST-IP:]HOST-PORT:]CONTAINER-PORT[/PROTOCOL]}.
   */
  public static DockerPortBindingImpl fromString(String value) {
    PortBinding portBinding = PortBinding.parse(value);
    DockerPortBindingImpl result = new DockerPortBindingImpl();
    result.setHostIp(portBinding.getBinding().getHostIp());
    String hostPortSpec = portBinding.getBinding().getHostPortSpec();
    // An absent or empty host port spec stays null, so the binding has no fixed host port; for
    // example, "8080:80" gives 8080 and "80" gives null. A spec that is not a single number, such
    // as a range like 8000-8010, makes Integer.valueOf throw NumberFormatException.
    result.setHostPort(hostPortSpec == null || hostPortSpec.isEmpty() ? null : Integer.valueOf(hostPortSpec));
    result.setContainerPort(portBinding.getExposedPort().getPort());
    // The protocol is stored as the text of docker-java's protocol value, not as the enum itself.
    result.setProtocol(portBinding.getExposedPort().getProtocol().toString());
    return result;
  }

  /**
   * Copy constructor: it reads each value through the interface getters, so any DockerPortBinding
   * can become this mutable form.
   */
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
