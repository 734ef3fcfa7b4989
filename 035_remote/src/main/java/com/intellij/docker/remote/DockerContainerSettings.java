/*
 * Holds the Docker container run options (port bindings, links, volume bindings, environment
 * variables, extra hosts, network mode) and persists them through the IDE state mechanism:
 * getState hands out this very object, and loadState deep-copies a loaded instance into it through
 * copyTo. clone also goes through copyTo, so copyTo is the single place a new field must be added
 * for copies to carry it. settingsToCli renders an instance as docker command-line flags.
 * defaultSettings builds version-1 settings with the project directory mounted, and
 * upgradeSettings brings version-0 settings to that same shape.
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
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DockerContainerSettings implements PersistentStateComponent<DockerContainerSettings>, Cloneable {
  /**
   * Typed key under which an instance can be stored as IDE user data.
   */
  public static final Key<DockerContainerSettings> KEY = Key.create("DOCKER_RUN_CONTAINER_SETTINGS");

  public static final String BRIDGE_NETWORK_MODE = "bridge";
  /**
   * Bridge is the mode settingsToCli leaves out, so a fresh instance produces no --net flag.
   */
  public static final String DEFAULT_NETWORK_MODE = BRIDGE_NETWORK_MODE;

  /**
   * VERSION_0 settings lack the default project mount; upgradeSettings adds it and moves them to
   * VERSION_1.
   */
  public static final int VERSION_0 = 0;
  public static final int VERSION_1 = 1;

  /**
   * A bare new instance starts at VERSION_0, so defaultSettings sets VERSION_1 explicitly.
   */
  private int myVersion = VERSION_0;

  private List<DockerPortBindingImpl> myPortBindings = new ArrayList<>();

  private boolean myPublishAllPorts;

  private List<DockerLinkImpl> myLinks = new ArrayList<>();

  private List<DockerVolumeBindingImpl> myVolumeBindings = new ArrayList<>();

  private List<DockerEnvVarImpl> myEnvVars = new ArrayList<>();

  private List<DockerExtraHost> myExtraHosts = new ArrayList<>();

  private String myNetworkMode = DEFAULT_NETWORK_MODE;

  private boolean myNetworkDisabled;

  @NotNull
  public List<DockerPortBindingImpl> getPortBindings() {
    // Setters accept null, so each list getter swaps a null field for an empty list; equals and
    // hashCode read the fields directly, so a null list and an empty one compare unequal until a
    // getter has run.
    if (myPortBindings == null) {
      myPortBindings = new ArrayList<>();
    }
    return myPortBindings;
  }

  /**
   * Stores the caller's list itself, so later changes by the caller show through here; copyTo is
   * the path that yields independent lists.
   */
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
      myLinks = new ArrayList<>();
    }
    return myLinks;
  }

  public void setLinks(List<DockerLinkImpl> links) {
    myLinks = links;
  }

  @NotNull
  public List<DockerVolumeBindingImpl> getVolumeBindings() {
    if (myVolumeBindings == null) {
      myVolumeBindings = new ArrayList<>();
    }
    return myVolumeBindings;
  }

  public void setVolumeBindings(List<DockerVolumeBindingImpl> volumeBindings) {
    myVolumeBindings = volumeBindings;
  }

  @NotNull
  public List<DockerEnvVarImpl> getEnvVars() {
    if (myEnvVars == null) {
      myEnvVars = new ArrayList<>();
    }
    return myEnvVars;
  }

  public void setEnvVars(List<DockerEnvVarImpl> envVars) {
    myEnvVars = envVars;
  }

  public List<DockerExtraHost> getExtraHosts() {
    if (myExtraHosts == null) {
      myExtraHosts = new ArrayList<>();
    }
    return myExtraHosts;
  }

  public void setExtraHosts(List<DockerExtraHost> extraHosts) {
    myExtraHosts = extraHosts;
  }

  /**
   * settingsToCli treats null or empty the same as bridge.
   */
  @Nullable
  public String getNetworkMode() {
    return myNetworkMode;
  }

  public void setNetworkMode(@Nullable String networkMode) {
    myNetworkMode = networkMode;
  }

  /**
   * When set, settingsToCli emits --net="none" and ignores the network mode.
   */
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
   * Copies all nine fields into other, building new element objects through copy constructors so
   * the two instances share no binding objects; reading through the getters turns null lists on
   * this side into empty ones.
   */
  public void copyTo(@NotNull DockerContainerSettings other) {
    other.setPortBindings(ContainerUtil.map(getPortBindings(), binding -> new DockerPortBindingImpl(binding)));
    other.setPublishAllPorts(isPublishAllPorts());
    other.setLinks(ContainerUtil.map(getLinks(), link -> new DockerLinkImpl(link)));
    final List<DockerVolumeBindingImpl> mapped = ContainerUtil.map(getVolumeBindings(), binding -> new DockerVolumeBindingImpl(binding));
    // An empty result is swapped for a fresh ArrayList so the target's volume list can take add
    // calls even when the source had none.
    other.setVolumeBindings(mapped.isEmpty() ? new ArrayList<>() : mapped);
    other.setNetworkMode(getNetworkMode());
    other.setNetworkDisabled(isNetworkDisabled());
    other.setEnvVars(ContainerUtil.map(getEnvVars(), envVar -> new DockerEnvVarImpl(envVar)));
    other.setExtraHosts(ContainerUtil.map(getExtraHosts(), extraHost -> new DockerExtraHost(extraHost)));
    other.setVersion(getVersion());
  }

  @Override
  public DockerContainerSettings clone() {
    // Builds through the constructor and copyTo instead of super.clone, so list fields are
    // deep-copied rather than shared.
    final DockerContainerSettings copy = new DockerContainerSettings();
    copyTo(copy);
    return copy;
  }

  @Override
  @Nullable
  public DockerContainerSettings getState() {
    // The live object itself is handed over for saving, so whatever is persisted is the current
    // field values.
    return this;
  }

  @Override
  public void loadState(@NotNull DockerContainerSettings state) {
    // Copying in, rather than keeping the loaded object, lets existing holders of this reference
    // see the loaded values without sharing lists with it.
    state.copyTo(this);
  }

  @NotNull
  public static String settingsToCli(@Nullable DockerContainerSettings settings) {
    // A null settings object yields an empty argument string.
    if (settings == null) {
      return "";
    }

    // Flags are emitted in a fixed order (network, ports, links, hosts, volumes, env), and only
    // the network mode is wrapped in quotes.
    final ImmutableList.Builder<String> args = ImmutableList.builder();

    // Example: disabled with mode "host" gives --net="none"; enabled with "my-net" gives
    // --net="my-net"; null, "" or "bridge" gives nothing.
    if (settings.isNetworkDisabled()) {
      args.add("--net=\"none\"");
    }
    else if (StringUtil.isNotEmpty(settings.getNetworkMode()) && !BRIDGE_NETWORK_MODE.equals(settings.getNetworkMode())) {
      args.add("--net=\"" + settings.getNetworkMode() + "\"");
    }
    // Publishing all ports replaces the individual bindings, so the port list is skipped entirely.
    if (settings.isPublishAllPorts()) {
      args.add("--publish-all");
    }
    else {
      for (DockerPortBindingImpl binding : settings.getPortBindings()) {
        final String qualifiedContainerPort;
        // An empty protocol or "tcp" leaves the port bare; others are appended, so container port
        // 53 with "udp" becomes 53/udp.
        if (StringUtil.isNotEmpty(binding.getProtocol()) && !"tcp".equals(binding.getProtocol())) {
          qualifiedContainerPort = binding.getContainerPort() + "/" + binding.getProtocol();
        }
        else {
          qualifiedContainerPort = String.valueOf(binding.getContainerPort());
        }
        args.add(String.format("-p %s:%s:%s",
                               StringUtil.defaultIfEmpty(binding.getHostIp(), ""),
                               binding.getHostPort() == null ? "" : String.valueOf(binding.getHostPort()),
                               qualifiedContainerPort
        ));
      }
    }

    for (DockerLinkImpl link : settings.getLinks()) {
      // Name "postgres" with alias "db" gives "--link postgres:db"; without an alias only the name
      // is passed.
      if (StringUtil.isNotEmpty(link.getAlias())) {
        args.add(String.format("--link %s:%s", link.getName(), link.getAlias()));
      }
      else {
        args.add(String.format("--link %s", link.getName()));
      }
    }

    for (DockerExtraHost extraHost : settings.getExtraHosts()) {
      args.add(String.format("--add-host %s:%s", extraHost.getHostname(), extraHost.getIP()));
    }

    for (DockerVolumeBindingImpl volumeBinding : settings.getVolumeBindings()) {
      // Without a host path only the container path is passed, and the read-only flag is dropped;
      // "/home/p" to "/opt/project" read-only gives "-v /home/p:/opt/project:ro".
      if (StringUtil.isNotEmpty(volumeBinding.getHostPath())) {
        final String accessQualifier = volumeBinding.isReadOnly() ? ":ro" : "";
        args.add(String.format("-v %s:%s%s",
                               volumeBinding.getHostPath(),
                               volumeBinding.getContainerPath(),
                               accessQualifier
        ));
      }
      else {
        args.add(String.format("-v %s", volumeBinding.getContainerPath()));
      }
    }

    for (DockerEnvVarImpl envVar : settings.getEnvVars()) {
      // A null value gives "-e NAME", which docker fills from the calling environment, whereas an
      // empty string gives "-e NAME=".
      if (envVar.getValue() != null) {
        args.add(String.format("-e %s=%s", envVar.getName(), envVar.getValue()));
      }
      else {
        args.add(String.format("-e %s", envVar.getName()));
      }
    }

    return Joiner.on(" ").join(args.build());
  }

  @NotNull
  public static DockerContainerSettings defaultSettings(@NotNull Project project) {
    // Mounts the project at /opt/project inside the container.
    return defaultSettings(project, "/opt/project");
  }

  @NotNull
  public static DockerContainerSettings defaultSettings(@NotNull Project project, @NotNull String projectPathInContainer) {
    final DockerContainerSettings settings = new DockerContainerSettings();
    // On a new instance the getter returns the field's own ArrayList, so the add lands in the
    // settings.
    settings.getVolumeBindings().add(createDefaultBinding(project, projectPathInContainer));
    settings.setVersion(DockerContainerSettings.VERSION_1);
    return settings;
  }

  @NotNull
  public static DockerContainerSettings upgradeSettings(@NotNull Project project, @NotNull DockerContainerSettings settings) {
    // Only version 0 is changed; any other version comes back untouched, and in both cases the
    // same instance passed in is returned.
    if (settings.getVersion() == DockerContainerSettings.VERSION_0) {
      // Adds to a copy so the insert does not depend on the stored list accepting changes; index 0
      // puts the project mount ahead of existing bindings.
      final List<DockerVolumeBindingImpl> bindings = new ArrayList<>(settings.getVolumeBindings());
      bindings.add(0, createDefaultBinding(project, "/opt/project"));
      settings.setVolumeBindings(bindings);
      settings.setVersion(DockerContainerSettings.VERSION_1);
    }
    return settings;
  }

  @NotNull
  static DockerVolumeBindingImpl createDefaultBinding(@NotNull Project project) {
    return createDefaultBinding(project, "/opt/project");
  }

  @NotNull
  static DockerVolumeBindingImpl createDefaultBinding(@NotNull Project project, @NotNull String projectPathInContainer) {
    final DockerVolumeBindingImpl binding = new DockerVolumeBindingImpl();
    // Host side is the project's base path; the binding is left writable.
    binding.setHostPath(project.getBasePath());
    binding.setContainerPath(projectPathInContainer);
    return binding;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    DockerContainerSettings settings = (DockerContainerSettings)o;

    // Compares the same nine fields that hashCode mixes, keeping the two consistent.
    if (myVersion != settings.myVersion) return false;
    if (myPublishAllPorts != settings.myPublishAllPorts) return false;
    if (myNetworkDisabled != settings.myNetworkDisabled) return false;
    if (myPortBindings != null ? !myPortBindings.equals(settings.myPortBindings) : settings.myPortBindings != null) return false;
    if (myLinks != null ? !myLinks.equals(settings.myLinks) : settings.myLinks != null) return false;
    if (myVolumeBindings != null ? !myVolumeBindings.equals(settings.myVolumeBindings) : settings.myVolumeBindings != null) return false;
    if (myEnvVars != null ? !myEnvVars.equals(settings.myEnvVars) : settings.myEnvVars != null) return false;
    if (myExtraHosts != null ? !myExtraHosts.equals(settings.myExtraHosts) : settings.myExtraHosts != null) return false;
    if (myNetworkMode != null ? !myNetworkMode.equals(settings.myNetworkMode) : settings.myNetworkMode != null) return false;

    return true;
  }

  @Override
  public int hashCode() {
    // Folds each field in with the usual multiplier 31, booleans counting as 1 or 0 and null
    // fields as 0.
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
