/*
 * Holds the options for running a Docker container (network, port, link, volume, environment and
 * extra-host settings) as an IDE persistent state component, and turns them into a docker run
 * command-line fragment. The platform reads state through getState, which hands back this very
 * instance, and loadState deep-copies a loaded instance into this one through copyTo, which clone
 * uses too. settingsToCli reads everything through the getters in a fixed order. defaultSettings
 * and upgradeSettings ensure the project base directory is bound as a volume and mark the settings
 * VERSION_1. List getters turn a null list into an empty one, so setters may be given null.
 */
package com.intellij.docker.remote;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.intellij.docker.agent.settings.DockerEnvVarImpl;
import com.intellij.docker.agent.settings.DockerLinkImpl;
import com.intellij.docker.agent.settings.DockerPortBindingImpl;
import com.intellij.docker.agent.settings.DockerVolumeBindingImpl;
import com.intellij.docker.remote.settings.DockerExtraHost;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.Function;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DockerContainerSettings implements PersistentStateComponent<DockerContainerSettings>, Cloneable {
  public static final Key<DockerContainerSettings> KEY = Key.<DockerContainerSettings>create("DOCKER_RUN_CONTAINER_SETTINGS");
  public static final String BRIDGE_NETWORK_MODE = "bridge";
  public static final String DEFAULT_NETWORK_MODE = BRIDGE_NETWORK_MODE;
  /**
   * VERSION_0 settings lack the project volume binding; upgradeSettings raises them to VERSION_1
   * after prepending it.
   */
  public static final int VERSION_0 = 0;
  public static final int VERSION_1 = 1;

  /**
   * A new instance starts at VERSION_0, so upgradeSettings would prepend a project binding unless
   * defaultSettings or setVersion has raised it first.
   */
  private int myVersion = VERSION_0;
  private List<DockerPortBindingImpl> myPortBindings = new ArrayList<DockerPortBindingImpl>();
  private boolean myPublishAllPorts;
  private List<DockerLinkImpl> myLinks = new ArrayList<DockerLinkImpl>();
  private List<DockerVolumeBindingImpl> myVolumeBindings = new ArrayList<DockerVolumeBindingImpl>();
  private List<DockerEnvVarImpl> myEnvVars = new ArrayList<DockerEnvVarImpl>();
  private List<DockerExtraHost> myExtraHosts = new ArrayList<DockerExtraHost>();
  /**
   * Bridge is the default, and settingsToCli emits no --net option for it.
   */
  private String myNetworkMode = DEFAULT_NETWORK_MODE;
  private boolean myNetworkDisabled;

  @NotNull
  public List<DockerPortBindingImpl> getPortBindings() {
    // Setters accept null, so the list is rebuilt lazily here; the live field is returned, so
    // callers such as defaultSettings can add to it and change these settings directly.
    if (myPortBindings == null) {
      myPortBindings = new ArrayList<DockerPortBindingImpl>();
    }
    return myPortBindings;
  }

  public void setPortBindings(List<DockerPortBindingImpl> portBindings) {
    myPortBindings = portBindings;
  }

  public boolean isPublishAllPorts() {
    return myPublishAllPorts;
  }

  public void setPublishAllPorts(boolean publishAllPorts) {
    myPublishAllPorts = publishAllPorts;
  }

  @NotNull
  public List<DockerLinkImpl> getLinks() {
    if (myLinks == null) {
      myLinks = new ArrayList<DockerLinkImpl>();
    }
    return myLinks;
  }

  public void setLinks(List<DockerLinkImpl> links) {
    myLinks = links;
  }

  @NotNull
  public List<DockerVolumeBindingImpl> getVolumeBindings() {
    if (myVolumeBindings == null) {
      myVolumeBindings = new ArrayList<DockerVolumeBindingImpl>();
    }
    return myVolumeBindings;
  }

  public void setVolumeBindings(List<DockerVolumeBindingImpl> volumeBindings) {
    myVolumeBindings = volumeBindings;
  }

  @NotNull
  public List<DockerEnvVarImpl> getEnvVars() {
    if (myEnvVars == null) {
      myEnvVars = new ArrayList<DockerEnvVarImpl>();
    }
    return myEnvVars;
  }

  public void setEnvVars(List<DockerEnvVarImpl> envVars) {
    myEnvVars = envVars;
  }

  /**
   * Same null guard as the other list getters, so the result is never null either.
   */
  public List<DockerExtraHost> getExtraHosts() {
    if (myExtraHosts == null) {
      myExtraHosts = new ArrayList<DockerExtraHost>();
    }
    return myExtraHosts;
  }

  public void setExtraHosts(List<DockerExtraHost> extraHosts) {
    myExtraHosts = extraHosts;
  }

  /**
   * Nullable because the setter accepts null; equals and hashCode treat a null mode as a distinct
   * value.
   */
  @Nullable
  public String getNetworkMode() {
    return myNetworkMode;
  }

  public void setNetworkMode(@Nullable String networkMode) {
    myNetworkMode = networkMode;
  }

  public boolean isNetworkDisabled() {
    return myNetworkDisabled;
  }

  public void setNetworkDisabled(boolean networkDisabled) {
    myNetworkDisabled = networkDisabled;
  }

  public int getVersion() {
    return myVersion;
  }

  public void setVersion(int version) {
    myVersion = version;
  }


  /**
   * Every element is rebuilt through its copy constructor, so other shares no element objects with
   * this; reading through the getters means a null list here becomes an empty list in other.
   */
  public void copyTo(@NotNull DockerContainerSettings other) {
    other.setPortBindings(ContainerUtil.map(getPortBindings(), new Function<DockerPortBindingImpl, DockerPortBindingImpl>() {
      @Override
      public DockerPortBindingImpl fun(DockerPortBindingImpl binding) {
        return new DockerPortBindingImpl(binding);
      }
    }));
    other.setPublishAllPorts(isPublishAllPorts());
    other.setLinks(ContainerUtil.map(getLinks(), new Function<DockerLinkImpl, DockerLinkImpl>() {
      @Override
      public DockerLinkImpl fun(DockerLinkImpl link) {
        return new DockerLinkImpl(link);
      }
    }));
    List<DockerVolumeBindingImpl> volumes =
      ContainerUtil.map(getVolumeBindings(), new Function<DockerVolumeBindingImpl, DockerVolumeBindingImpl>() {
        @Override
        public DockerVolumeBindingImpl fun(DockerVolumeBindingImpl binding) {
          return new DockerVolumeBindingImpl(binding);
        }
      });
    // An empty mapped result is replaced by a new ArrayList, so the volume list other gets when
    // empty is a plain ArrayList that callers can add to.
    other.setVolumeBindings(volumes.isEmpty() ? new ArrayList<DockerVolumeBindingImpl>() : volumes);
    other.setNetworkMode(getNetworkMode());
    other.setNetworkDisabled(isNetworkDisabled());
    other.setEnvVars(ContainerUtil.map(getEnvVars(), new Function<DockerEnvVarImpl, DockerEnvVarImpl>() {
      @Override
      public DockerEnvVarImpl fun(DockerEnvVarImpl envVar) {
        return new DockerEnvVarImpl(envVar);
      }
    }));
    other.setExtraHosts(ContainerUtil.map(getExtraHosts(), new Function<DockerExtraHost, DockerExtraHost>() {
      @Override
      public DockerExtraHost fun(DockerExtraHost host) {
        return new DockerExtraHost(host);
      }
    }));
    // Copying the version keeps upgradeSettings from prepending a second project binding to a copy
    // of already upgraded settings.
    other.setVersion(getVersion());
  }

  @Override
  public DockerContainerSettings clone() {
    DockerContainerSettings copy = new DockerContainerSettings();
    copyTo(copy);
    return copy;
  }

  @Override
  @Nullable
  public DockerContainerSettings getState() {
    // The serializer reads the live fields of this component rather than a snapshot.
    return this;
  }

  @Override
  public void loadState(@NotNull DockerContainerSettings state) {
    // Copying into this, instead of keeping state, means existing references to this component see
    // the loaded values while state stays separate.
    state.copyTo(this);
  }

  @NotNull
  public static String settingsToCli(@Nullable DockerContainerSettings settings) {
    if (settings == null) return "";
    ImmutableList.Builder<String> builder = ImmutableList.builder();

    // A disabled network takes precedence over any network mode, and bridge (or no mode) is left out
    // because it is the default.
    if (settings.isNetworkDisabled()) {
      builder.add("--net=\"none\"");
    }
    else {
      if (StringUtil.isNotEmpty(settings.getNetworkMode()) && !BRIDGE_NETWORK_MODE.equals(settings.getNetworkMode())) {
        builder.add("--net=\"" + settings.getNetworkMode() + "\"");
      }
    }


    // Publishing all ports replaces the individual bindings, which are then not emitted at all.
    if (settings.isPublishAllPorts()) {
      builder.add("--publish-all");
    }
    else {
      for (DockerPortBindingImpl binding : settings.getPortBindings()) {
        String qualifiedContainerPort;
        // An empty protocol or tcp is left off as the default; container port 53 with udp becomes
        // 53/udp.
        if (StringUtil.isNotEmpty(binding.getProtocol()) && !"tcp".equals(binding.getProtocol())) {
          qualifiedContainerPort = binding.getContainerPort() + "/" + binding.getProtocol();
        }
        else {
          qualifiedContainerPort = String.valueOf(binding.getContainerPort());
        }

        builder.add(String.format("-p %s:%s:%s",
                                  StringUtil.defaultIfEmpty(binding.getHostIp(), ""),
                                  binding.getHostPort() == null ? "" : String.valueOf(binding.getHostPort()),
                                  qualifiedContainerPort));
      }
    }

    for (DockerLinkImpl link : settings.getLinks()) {
      // The alias is appended only when non-empty: a link db with alias database gives --link
      // db:database, without an alias just --link db.
      if (StringUtil.isNotEmpty(link.getAlias())) {
        builder.add(String.format("--link %s:%s", link.getName(), link.getAlias()));
      }
      else {
        builder.add(String.format("--link %s", link.getName()));
      }
    }

    for (DockerExtraHost host : settings.getExtraHosts()) {
      // Each entry becomes --add-host followed by hostname and IP joined by a colon.
      builder.add(String.format("--add-host %s:%s", host.getHostname(), host.getIP()));
    }

    for (DockerVolumeBindingImpl binding : settings.getVolumeBindings()) {
      // An empty or null host path yields a container-only volume such as -v /data; otherwise a
      // read-only binding of /home/p to /opt/project gives -v /home/p:/opt/project:ro.
      if (StringUtil.isNotEmpty(binding.getHostPath())) {
        String accessQualifier = binding.isReadOnly() ? ":ro" : "";
        builder.add(String.format("-v %s:%s%s",
                                  binding.getHostPath(),
                                  binding.getContainerPath(),
                                  accessQualifier));
      }
      else {
        builder.add(String.format("-v %s", binding.getContainerPath()));
      }
    }

    for (DockerEnvVarImpl envVar : settings.getEnvVars()) {
      // A null value emits the name alone (-e NAME), while an empty string still emits -e NAME=
      // with nothing after the equals sign.
      if (envVar.getValue() != null) {
        builder.add(String.format("-e %s=%s", envVar.getName(), envVar.getValue()));
      }
      else {
        builder.add(String.format("-e %s", envVar.getName()));
      }
    }
    // With nothing added the joined result is an empty string, the same as for null settings.
    return Joiner.on(" ").join(builder.build());
  }

  @NotNull
  public static DockerContainerSettings defaultSettings(@NotNull Project project) {
    // Binds the project to /opt/project inside the container.
    return defaultSettings(project, "/opt/project");
  }

  @NotNull
  public static DockerContainerSettings defaultSettings(@NotNull Project project,
                                                        @NotNull String projectPathInContainer) {
    DockerContainerSettings settings = new DockerContainerSettings();
    // The binding is added through the live list from the getter; setting VERSION_1 keeps
    // upgradeSettings from adding a second one later.
    settings.getVolumeBindings().add(createDefaultBinding(project, projectPathInContainer));
    settings.setVersion(VERSION_1);
    return settings;
  }

  @NotNull
  public static DockerContainerSettings upgradeSettings(@NotNull Project project,
                                                        @NotNull DockerContainerSettings settings) {
    // version 0 settings lack the project volume binding, so it is prepended
    if (settings.getVersion() == VERSION_0) {
      // The bindings are copied into a new list before inserting at index 0, so the list
      // previously held by settings is not modified; settings itself is changed in place and
      // returned, and any version other than VERSION_0 passes through untouched.
      List<DockerVolumeBindingImpl> bindings = new ArrayList<DockerVolumeBindingImpl>(settings.getVolumeBindings());
      bindings.add(0, createDefaultBinding(project, "/opt/project"));
      settings.setVolumeBindings(bindings);
      settings.setVersion(VERSION_1);
    }

    return settings;
  }

  @NotNull
  static DockerVolumeBindingImpl createDefaultBinding(@NotNull Project project) {
    return createDefaultBinding(project, "/opt/project");
  }

  @NotNull
  static DockerVolumeBindingImpl createDefaultBinding(@NotNull Project project,
                                                      @NotNull String projectPathInContainer) {
    DockerVolumeBindingImpl binding = new DockerVolumeBindingImpl();
    // If the base path is null or empty, settingsToCli renders this binding as a container-only -v
    // option.
    binding.setHostPath(project.getBasePath());
    binding.setContainerPath(projectPathInContainer);
    return binding;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Comparing exact classes means an instance of a subclass never equals an instance of this
    // class.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    DockerContainerSettings settings = (DockerContainerSettings)o;

    if (myVersion != settings.myVersion) {
      return false;
    }
    if (myPublishAllPorts != settings.myPublishAllPorts) {
      return false;
    }
    if (myNetworkDisabled != settings.myNetworkDisabled) {
      return false;
    }
    // Lists are compared with List.equals, which depends on order; fields are read directly, so a
    // null list and an empty list count as different.
    if (myPortBindings != null ? !myPortBindings.equals(settings.myPortBindings) : settings.myPortBindings != null) {
      return false;
    }
    if (myLinks != null ? !myLinks.equals(settings.myLinks) : settings.myLinks != null) {
      return false;
    }
    if (myVolumeBindings != null ? !myVolumeBindings.equals(settings.myVolumeBindings) : settings.myVolumeBindings != null) {
      return false;
    }
    if (myEnvVars != null ? !myEnvVars.equals(settings.myEnvVars) : settings.myEnvVars != null) {
      return false;
    }
    if (myExtraHosts != null ? !myExtraHosts.equals(settings.myExtraHosts) : settings.myExtraHosts != null) {
      return false;
    }
    if (myNetworkMode != null ? !myNetworkMode.equals(settings.myNetworkMode) : settings.myNetworkMode != null) {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    // Combines the same fields that equals compares, each folded in with multiplier 31, so equal
    // settings get equal hash codes.
    int result = myVersion;
    result = 31 * result + (myPortBindings != null ? myPortBindings.hashCode() : 0);
    result = 31 * result + (myPublishAllPorts ? 1 : 0);
    result = 31 * result + (myLinks != null ? myLinks.hashCode() : 0);
    result = 31 * result + (myVolumeBindings != null ? myVolumeBindings.hashCode() : 0);
    result = 31 * result + (myEnvVars != null ? myEnvVars.hashCode() : 0);
    result = 31 * result + (myExtraHosts != null ? myExtraHosts.hashCode() : 0);
    result = 31 * result + (myNetworkMode != null ? myNetworkMode.hashCode() : 0);
    result = 31 * result + (myNetworkDisabled ? 1 : 0);
    return result;
  }
}
