/*
 * Converts container settings in both directions between docker-java's CreateContainerCmd and the
 * agent's settings types: ports, links, volumes and environment variables. One constructor takes
 * the references from another config; the other converts each part of a command. The createCmd*
 * methods turn the stored values back into docker-java objects for building a command. Fields are
 * final, and arrays are stored as received, not copied.
 */
package com.intellij.docker.agent;

import com.github.dockerjava.api.command.CreateContainerCmd;
import com.github.dockerjava.api.model.AccessMode;
import com.github.dockerjava.api.model.Bind;
import com.github.dockerjava.api.model.ExposedPort;
import com.github.dockerjava.api.model.InternetProtocol;
import com.github.dockerjava.api.model.Link;
import com.github.dockerjava.api.model.PortBinding;
import com.github.dockerjava.api.model.Ports;
import com.github.dockerjava.api.model.Volume;
import com.intellij.docker.agent.settings.DockerAgentContainerConfig;
import com.intellij.docker.agent.settings.DockerEnvVar;
import com.intellij.docker.agent.settings.DockerEnvVarImpl;
import com.intellij.docker.agent.settings.DockerLink;
import com.intellij.docker.agent.settings.DockerLinkImpl;
import com.intellij.docker.agent.settings.DockerPortBinding;
import com.intellij.docker.agent.settings.DockerPortBindingImpl;
import com.intellij.docker.agent.settings.DockerVolumeBinding;
import com.intellij.docker.agent.settings.DockerVolumeBindingImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class DockerAgentContainerConfigImpl implements DockerAgentContainerConfig {
  private final String[] myCommand;
  private final String[] myEntrypoint;
  private final Boolean myPublishAllPorts;
  private final DockerPortBinding[] myPortBindings;
  private final DockerLink[] myLinks;
  private final DockerVolumeBinding[] myVolumeBindings;
  private final DockerEnvVar[] myEnvVars;
  private final String myContainerName;
  
  /**
   * Builds through the command constructor from a CreateContainerCmdConfig whose publish-all flag
   * is null, so getPublishAllPorts stays unset rather than false.
   */
  public static DockerAgentContainerConfigImpl createEmptyConfig() {
    return new DockerAgentContainerConfigImpl(new CreateContainerCmdConfig() {
      @Override
      public Boolean getPublishAllPorts() {
        return null;
      }
    });
  }

  /**
   * Arrays are shared with source, so later changes to source's arrays show through here.
   */
  public DockerAgentContainerConfigImpl(DockerAgentContainerConfig source) {
    myCommand = source.getCommand();
    myEntrypoint = source.getEntrypoint();
    myPortBindings = source.getPortBindings();
    myPublishAllPorts = source.getPublishAllPorts();
    myLinks = source.getLinks();
    myVolumeBindings = source.getVolumeBindings();
    myEnvVars = source.getEnvVars();
    myContainerName = source.getContainerName();
  }

  public DockerAgentContainerConfigImpl(CreateContainerCmd cmd) {
    myCommand = cmd.getCmd();
    myEntrypoint = cmd.getEntrypoint();
    myPublishAllPorts = cmd.getPublishAllPorts();
    myPortBindings = createAgentPortBindings(cmd.getPortBindings());
    myLinks = createAgentLinks(cmd.getLinks());
    myVolumeBindings = createAgentVolumeBindings(cmd.getBinds(), cmd.getVolumes());
    myEnvVars = createAgentEnvVars(cmd.getEnv());
    myContainerName = cmd.getName();
  }

  @Override
  public String[] getEntrypoint() {
    return myEntrypoint;
  }

  @Override
  public String[] getCommand() {
    return myCommand;
  }

  @Override
  public String getContainerName() {
    return myContainerName;
  }

  @Override
  public Boolean getPublishAllPorts() {
    return myPublishAllPorts;
  }

  @Override
  public boolean isPublishAllPorts() {
    // A null flag counts as false.
    return Boolean.TRUE.equals(getPublishAllPorts());
  }

  @Override
  public DockerPortBinding[] getPortBindings() {
    return myPortBindings;
  }

  @Override
  public DockerLink[] getLinks() {
    return myLinks;
  }

  @Override
  public DockerVolumeBinding[] getVolumeBindings() {
    return myVolumeBindings;
  }

  @Override
  public DockerEnvVar[] getEnvVars() {
    return myEnvVars;
  }

  public Ports createCmdPortBindings() {
    // Publish-all takes precedence: when it is on, or when no bindings exist, the result is null
    // and explicit bindings are dropped.
    if (!isPublishAllPorts() && myPortBindings != null) {
      return new Ports(new ArrayMapping<DockerPortBinding, PortBinding>() {
        @Override
        protected PortBinding mapElement(DockerPortBinding source) {
          // The host port becomes its string spec, e.g. 8080 -> "8080", while a null port stays
          // null; no protocol is TCP, as in docker.
          return new PortBinding(new Ports.Binding(source.getHostIp(), source.getHostPort() != null ? String.valueOf(source.getHostPort()) : null),
                                 source.getProtocol() != null ? new ExposedPort(source.getContainerPort(), InternetProtocol.parse(source.getProtocol()))
                                                              : new ExposedPort(source.getContainerPort()));
        }
      }.map(myPortBindings, PortBinding.class));
    }
    return null;
  }

  /**
   * One agent binding is produced per host binding. For example, container port 80 bound to host
   * ports 8080 and 8081 gives two entries, both with container port 80 and that port's protocol. A
   * host port spec that is not a plain integer makes parseInt throw NumberFormatException.
   */
  private static DockerPortBinding[] createAgentPortBindings(Ports ports) {
    if (ports == null) {
      return null;
    }
    List<DockerPortBinding> portBindings = new ArrayList<>();
    for (Map.Entry<ExposedPort, Ports.Binding[]> entry : ports.getBindings().entrySet()) {
      ExposedPort exposedPort = entry.getKey();
      for (Ports.Binding binding : entry.getValue()) {
        DockerPortBindingImpl portBindingImpl = new DockerPortBindingImpl();
        portBindingImpl.setHostIp(binding.getHostIp());
        portBindingImpl.setHostPort(binding.getHostPortSpec() != null ? Integer.parseInt(binding.getHostPortSpec()) : null);
        portBindingImpl.setProtocol(exposedPort.getProtocol().toString());
        portBindingImpl.setContainerPort(exposedPort.getPort());
        portBindings.add(portBindingImpl);
      }
    }
    return portBindings.toArray(new DockerPortBinding[portBindings.size()]);
  }

  public Link[] createCmdLinks() {
    return new ArrayMapping<DockerLink, Link>() {
      @Override
      protected Link mapElement(DockerLink source) {
        String name = source.getName();
        String alias = source.getAlias();
        // A missing alias falls back to the name, e.g. link "db" without an alias becomes
        // Link("db", "db").
        return new Link(name, alias == null ? name : alias);
      }
    }.map(myLinks, Link.class);
  }

  private static DockerLink[] createAgentLinks(Link[] links) {
    return new ArrayMapping<Link, DockerLink> () {
      @Override
      protected DockerLink mapElement(Link source) {
        DockerLinkImpl result = new DockerLinkImpl();
        result.setName(source.getName());
        result.setAlias(source.getAlias());
        return result;
      }
    }.map(links, DockerLink.class);
  }

  /**
   * Only bindings without a host path become anonymous volumes; bindings with one map to null here
   * and are covered by createCmdVolumeBindings.
   */
  public Volume[] createCmdVolumes() {
    return new ArrayMapping<DockerVolumeBinding, Volume>() {
      @Override
      protected Volume mapElement(DockerVolumeBinding source) {
        return source.getHostPath() == null ? new Volume(source.getContainerPath()) : null;
      }
    }.map(myVolumeBindings, Volume.class);
  }

  public Bind[] createCmdVolumeBindings() {
    return new ArrayMapping<DockerVolumeBinding, Bind>() {
      @Override
      protected Bind mapElement(DockerVolumeBinding source) {
        String hostPath = source.getHostPath();
        // AccessMode.fromBoolean(true) means read-write, which is why the read-only flag is
        // negated.
        return hostPath == null
               ? null
               : new Bind(hostPath, new Volume(source.getContainerPath()), AccessMode.fromBoolean(!source.isReadOnly()));
      }
    }.map(myVolumeBindings, Bind.class);
  }

  private static DockerVolumeBinding[] createAgentVolumeBindings(Bind[] binds, Volume[] volumes) {
    // With no binds and no volumes the result is null, not an empty array.
    if (binds.length == 0 && volumes.length == 0) {
      return null;
    }
    List<DockerVolumeBinding> result = new ArrayList<>();
    result.addAll(Arrays.asList(new ArrayMapping<Bind, DockerVolumeBinding>() {
      @Override
      protected DockerVolumeBinding mapElement(Bind source) {
        DockerVolumeBindingImpl result = new DockerVolumeBindingImpl();
        String containerPath = source.getVolume().getPath();
        result.setContainerPath(containerPath);
        String hostPath = source.getPath();
        // A bind without a host path takes the container path as its host path.
        result.setHostPath(hostPath == null ? containerPath : hostPath);
        // The access mode's boolean is true for read-write, so negating it gives read-only.
        result.setReadOnly(!source.getAccessMode().toBoolean());
        return result;
      }
    }.map(binds, DockerVolumeBinding.class)));
    result.addAll(Arrays.asList(new ArrayMapping<Volume, DockerVolumeBinding>() {
      @Override
      protected DockerVolumeBinding mapElement(Volume source) {
        // Plain volumes receive only a container path and no host path or read-only flag.
        DockerVolumeBindingImpl result = new DockerVolumeBindingImpl();
        result.setContainerPath(source.getPath());
        return result;
      }
    }.map(volumes, DockerVolumeBinding.class)));
    return result.toArray(new DockerVolumeBinding[result.size()]);
  }

  public String[] createCmdEnvVars() {
    return new ArrayMapping<DockerEnvVar, String>() {
      @Override
      protected String mapElement(DockerEnvVar source) {
        // Produces "NAME=value"; a null value becomes the text "null" through string
        // concatenation.
        return source.getName() + "=" + source.getValue();
      }
    }.map(myEnvVars, String.class);
  }

  private static DockerEnvVar[] createAgentEnvVars(String[] cmdEnv) {
    return new ArrayMapping<String, DockerEnvVar>() {
      @Override
      protected DockerEnvVar mapElement(String source) {
        DockerEnvVarImpl result = new DockerEnvVarImpl();
        // The limit of 2 keeps any later '=' in the value, so "A=b=c" gives name "A" and value
        // "b=c", while "A" alone gives value "".
        String[] nameValueArray = source.split("=", 2);
        result.setName(nameValueArray[0]);
        result.setValue(nameValueArray.length == 1 ? "" : nameValueArray[1]);
        return result;
      }
    }.map(cmdEnv, DockerEnvVar.class);
  }
}
