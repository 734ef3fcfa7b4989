/*
 * Holds the run options for a container (port bindings, links, volume bindings, environment
 * variables, extra hosts and network mode) and acts as its own persisted state. Loading a state
 * deep-copies it into this instance through copyTo, which clone also uses. settingsToCli renders
 * these options as a space-joined docker run argument string. defaultSettings and upgradeSettings
 * both leave settings at VERSION_1 with a volume binding that maps the project directory to
 * /opt/project; VERSION_0 settings get that binding prepended once.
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
  public static final Key<DockerContainerSettings> KEY = Key.create("DOCKER_RUN_CONTAINER_SETTINGS");
  public static final String BRIDGE_NETWORK_MODE = "bridge";
  /**
   * Bridge is the default mode, and settingsToCli emits no --net flag for it, so a fresh instance
   * adds no network argument.
   */
  public static final String DEFAULT_NETWORK_MODE = BRIDGE_NETWORK_MODE;

  /**
   * Format versions stored in myVersion; upgradeSettings only acts on VERSION_0.
   */
  public static final int VERSION_0 = 0;
  public static final int VERSION_1 = 1;

  // Version 1 adds the default project volume binding
  private int myVersion = VERSION_0;
  /**
   * Setters may store null in these lists. The getters below swap null for a new empty list, but
   * equals and hashCode read the fields directly, so a null list and an empty list compare as
   * different there.
   */
  private List<DockerPortBindingImpl> myPortBindings = ContainerUtil.newArrayList();
  private boolean myPublishAllPorts;
  private List<DockerLinkImpl> myLinks = ContainerUtil.newArrayList();
  private List<DockerVolumeBindingImpl> myVolumeBindings = ContainerUtil.newArrayList();
  private List<DockerEnvVarImpl> myEnvVars = ContainerUtil.newArrayList();
  private List<DockerExtraHost> myExtraHosts = ContainerUtil.newArrayList();
  private String myNetworkMode = DEFAULT_NETWORK_MODE;
  private boolean myNetworkDisabled;

  @NotNull
  public List<DockerPortBindingImpl> getPortBindings() {
    // The returned list is the live field, not a copy; defaultSettings relies on this when it adds
    // the default binding through the getter.
    if (myPortBindings == null) myPortBindings = ContainerUtil.newArrayList();
    return myPortBindings;
  }

  /**
   * Stores the caller's list reference as is, so later changes to that list show up in these
   * settings.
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
    if (myLinks == null) myLinks = ContainerUtil.newArrayList();
    return myLinks;
  }

  public void setLinks(List<DockerLinkImpl> links) {
    myLinks = links;
  }

  @NotNull
  public List<DockerVolumeBindingImpl> getVolumeBindings() {
    if (myVolumeBindings == null) myVolumeBindings = ContainerUtil.newArrayList();
    return myVolumeBindings;
  }

  public void setVolumeBindings(List<DockerVolumeBindingImpl> volumeBindings) {
    myVolumeBindings = volumeBindings;
  }

  @NotNull
  public List<DockerEnvVarImpl> getEnvVars() {
    if (myEnvVars == null) myEnvVars = ContainerUtil.newArrayList();
    return myEnvVars;
  }

  public void setEnvVars(List<DockerEnvVarImpl> envVars) {
    myEnvVars = envVars;
  }

  public List<DockerExtraHost> getExtraHosts() {
    if (myExtraHosts == null) myExtraHosts = ContainerUtil.newArrayList();
    return myExtraHosts;
  }

  public void setExtraHosts(List<DockerExtraHost> extraHosts) {
    myExtraHosts = extraHosts;
  }

  /**
   * Null or empty is treated like bridge by settingsToCli and produces no --net flag.
   */
  @Nullable
  public String getNetworkMode() {
    return myNetworkMode;
  }

  public void setNetworkMode(@Nullable String networkMode) {
    myNetworkMode = networkMode;
  }

  /**
   * When true, settingsToCli emits --net="none" and ignores the network mode entirely.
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
   * Each list is rebuilt with element copy constructors, so editing an element in other never
   * touches this instance. Strings and flags are assigned directly. Reading through the getters
   * means null lists here arrive in other as empty lists.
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
    other.setVolumeBindings(ContainerUtil.map(getVolumeBindings(), new Function<DockerVolumeBindingImpl, DockerVolumeBindingImpl>() {
      @Override
      public DockerVolumeBindingImpl fun(DockerVolumeBindingImpl binding) {
        return new DockerVolumeBindingImpl(binding);
      }
    }));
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
      public DockerExtraHost fun(DockerExtraHost extraHost) {
        return new DockerExtraHost(extraHost);
      }
    }));
    other.setVersion(getVersion());
  }

  @Override
  public DockerContainerSettings clone() {
    // Built with copyTo instead of super.clone so the copy shares no lists or list elements with
    // this instance.
    DockerContainerSettings copy = new DockerContainerSettings();
    copyTo(copy);
    return copy;
  }

  @Nullable
  @Override
  public DockerContainerSettings getState() {
    // Returns the live object itself rather than a snapshot.
    return this;
  }

  @Override
  public void loadState(DockerContainerSettings state) {
    // Copies into this instance instead of replacing it, so existing references to it see the
    // loaded values; state's elements are duplicated, not shared.
    state.copyTo(this);
  }

  @NotNull
  public static String settingsToCli(@Nullable DockerContainerSettings settings) {
    // Null settings give an empty argument string.
    if (settings == null) {
      return "";
    }

    // Arguments come out in a fixed order: network, ports, links, extra hosts, volumes,
    // environment.
    ImmutableList.Builder<String> args = ImmutableList.builder();
    if (settings.isNetworkDisabled()) {
      args.add("--net=\"none\"");
    }
    else if (StringUtil.isNotEmpty(settings.getNetworkMode()) && !BRIDGE_NETWORK_MODE.equals(settings.getNetworkMode())) {
      // The mode is wrapped in double quotes, e.g. mode host becomes --net="host".
      args.add("--net=\"" + settings.getNetworkMode() + "\"");
    }
    // Publish-all suppresses every individual -p binding, even when bindings are configured.
    if (settings.isPublishAllPorts()) {
      args.add("--publish-all");
    }
    else {
      //noinspection ConstantConditions
      for (DockerPortBindingImpl binding : settings.getPortBindings()) {
        String qualifiedContainerPort;
        // A missing or tcp protocol gives the bare port, since tcp is the default; otherwise the
        // protocol is appended, e.g. port 53 with udp becomes 53/udp.
        if (!StringUtil.isNotEmpty(binding.getProtocol()) || "tcp".equals(binding.getProtocol())) {
          qualifiedContainerPort = String.valueOf(binding.getContainerPort());
        }
        else {
          qualifiedContainerPort = binding.getContainerPort() + "/" + binding.getProtocol();
        }
        // The flag always has three colon-separated parts, and a missing host IP or host port
        // leaves its part empty. For example, no IP, host port 8080 and container port 80 give -p
        // :8080:80, while no host parts at all give -p ::80.
        args.add(String.format("-p %s:%s:%s",
                               StringUtil.defaultIfEmpty(binding.getHostIp(), ""),
                               binding.getHostPort() == null ? "" : String.valueOf(binding.getHostPort()),
                               qualifiedContainerPort));
      }
    }
    for (DockerLinkImpl link : settings.getLinks()) {
      // The alias is optional: name db with alias database gives --link db:database, and without
      // an alias just --link db.
      if (StringUtil.isNotEmpty(link.getAlias())) {
        args.add(String.format("--link %s:%s", link.getName(), link.getAlias()));
      }
      else {
        args.add(String.format("--link %s", link.getName()));
      }
    }
    for (DockerExtraHost extraHost : settings.getExtraHosts()) {
      // Hostname and IP are inserted without checks, so an empty value still yields an --add-host
      // argument.
      args.add(String.format("--add-host %s:%s", extraHost.getHostname(), extraHost.getIP()));
    }
    //noinspection ConstantConditions
    for (DockerVolumeBindingImpl volumeBinding : settings.getVolumeBindings()) {
      // With no host path only the container path is emitted (-v /data), and the read-only flag is
      // dropped in that case.
      if (StringUtil.isNotEmpty(volumeBinding.getHostPath())) {
        String accessQualifier = volumeBinding.isReadOnly() ? ":ro" : "";
        // For example, host /src, container /opt/project and read-only give -v
        // /src:/opt/project:ro.
        args.add(String.format("-v %s:%s%s", volumeBinding.getHostPath(), volumeBinding.getContainerPath(), accessQualifier));
      }
      else {
        args.add(String.format("-v %s", volumeBinding.getContainerPath()));
      }
    }
    //noinspection ConstantConditions
    for (DockerEnvVarImpl envVar : settings.getEnvVars()) {
      // A null value gives -e NAME with no equals sign, while an empty string gives -e NAME=
      // instead.
      if (envVar.getValue() != null) {
        args.add(String.format("-e %s=%s", envVar.getName(), envVar.getValue()));
      }
      else {
        args.add(String.format("-e %s", envVar.getName()));
      }
    }
    // Values are joined with single spaces and inserted verbatim, without quoting or escaping.
    return Joiner.on(" ").join(args.build());
  }

  @NotNull
  public static DockerContainerSettings defaultSettings(@NotNull final Project project) {
    // New settings start at VERSION_1 with the default binding already present, so a later
    // upgradeSettings call leaves them unchanged.
    DockerContainerSettings settings = new DockerContainerSettings();
    settings.getVolumeBindings().add(createDefaultBinding(project));
    settings.setVersion(VERSION_1);
    return settings;
  }

  @NotNull
  public static DockerContainerSettings upgradeSettings(@NotNull final Project project, @NotNull DockerContainerSettings settings) {
    // Only VERSION_0 is upgraded; any other version is returned untouched. The argument object
    // itself is modified and returned.
    if (settings.getVersion() == DockerContainerSettings.VERSION_0) {
      // Builds a new list, so the list object previously held by the settings is not modified.
      List<DockerVolumeBindingImpl> bindings = new ArrayList<DockerVolumeBindingImpl>(settings.getVolumeBindings());
      // Add default binding at the front of the list
      bindings.add(0, createDefaultBinding(project));
      settings.setVolumeBindings(bindings);
      settings.setVersion(VERSION_1);
    }
    return settings;
  }

  @NotNull
  static DockerVolumeBindingImpl createDefaultBinding(@NotNull Project project) {
    DockerVolumeBindingImpl binding = new DockerVolumeBindingImpl();
    // If the project base path is null or empty, settingsToCli renders this binding as just -v
    // /opt/project.
    binding.setHostPath(project.getBasePath());
    binding.setContainerPath("/opt/project");
    return binding;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // The exact class must match, so a subclass instance never equals a plain instance.
    if (o == null || getClass() != o.getClass()) return false;

    DockerContainerSettings settings = (DockerContainerSettings)o;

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
    // Uses the same fields as equals, with the usual 31 multiplier, so equal objects hash alike.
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
