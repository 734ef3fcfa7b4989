/*
 * Holds one run configuration's Docker settings as plain fields with getters and setters. List
 * fields start empty, and their setters store the given list itself. The container settings file
 * path is converted to slashes by setSystemDependentJSONFilePath and back to this system's form by
 * getSystemDependentJSONFilePath, while setJSONFilePath stores it as given. getRemoteDebugPort
 * derives the container side of the debug port, first from the port bindings and then from the
 * JSON file. ProjectAwareHelper stores file paths relative to the project folder where possible
 * and resolves stored paths back to existing files.
 */
package com.intellij.docker;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.dockerjava.api.model.ExposedPort;
import com.github.dockerjava.api.model.Ports;
import com.intellij.docker.agent.CreateContainerCmdConfig;
import com.intellij.docker.agent.settings.DockerEnvVarImpl;
import com.intellij.docker.agent.settings.DockerLinkImpl;
import com.intellij.docker.agent.settings.DockerPortBindingImpl;
import com.intellij.docker.agent.settings.DockerVolumeBindingImpl;
import com.intellij.ide.browsers.StartBrowserSettings;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The settings of one Docker run configuration: what the deployment source (Dockerfile, image or
 * compose files) is turned into on the engine.
 */
public class DockerDeploymentConfiguration {
  private String mySourceFilePath;
  /**
   * Lists start empty and are replaced whole by their setters, so a later change to a list a
   * caller passed in shows here too.
   */
  private List<String> mySecondarySourceFiles = new ArrayList<>();
  private String myComposeProjectName;
  private List<String> myServices = new ArrayList<>();
  private String myEnvFilePath;
  private List<DockerEnvVarImpl> myEnvVars = new ArrayList<>();
  private String myContainerName;
  private boolean myBuildOnly;
  private boolean myBuildKitEnabled;
  private boolean myBuildKitEnabledForCompose;
  /**
   * Given out only as a copy, while the setter keeps the instance it is handed.
   */
  private DockerComposeDownOptions myComposeDownOptions = new DockerComposeDownOptions();
  private String myImageTag;
  private String myEntrypoint;
  private String myCommand;
  private List<DockerPortBindingImpl> myPortBindings = new ArrayList<>();
  private boolean myPublishAllPorts;
  private List<DockerLinkImpl> myLinks = new ArrayList<>();
  private List<DockerVolumeBindingImpl> myVolumeBindings = new ArrayList<>();
  /**
   * Resolved against the project by getRemoteDebugPort and returned in system form by
   * getSystemDependentJSONFilePath.
   */
  private String myJSONFilePath;
  /**
   * Starts as a fresh default instance, so the getter returns non-null until a setter replaces it.
   */
  private StartBrowserSettings myStartBrowserSettings = new StartBrowserSettings();
  /**
   * A host port; null means none is set, and getRemoteDebugPort then returns null.
   */
  private Integer myDebugPort;
  private String myRunCliOptions;
  private boolean myPortBindingsExpanded;
  private boolean myLinksExpanded;
  private boolean myVolumeBindingsExpanded;
  private boolean myEnvVarsExpanded;

  public @Nullable String getSourceFilePath() {
    return mySourceFilePath;
  }

  public void setSourceFilePath(String sourceFilePath) {
    mySourceFilePath = sourceFilePath;
  }

  public @NotNull List<String> getSecondarySourceFiles() {
    return mySecondarySourceFiles;
  }

  public void setSecondarySourceFiles(@NotNull List<String> secondarySourceFiles) {
    mySecondarySourceFiles = secondarySourceFiles;
  }

  public @Nullable String getComposeProjectName() {
    return myComposeProjectName;
  }

  public void setComposeProjectName(String composeProjectName) {
    myComposeProjectName = composeProjectName;
  }

  public @NotNull List<String> getServices() {
    return myServices;
  }

  public void setServices(@NotNull List<String> services) {
    myServices = services;
  }

  public @Nullable String getEnvFilePath() {
    return myEnvFilePath;
  }

  public void setEnvFilePath(String envFilePath) {
    myEnvFilePath = envFilePath;
  }

  public @NotNull List<DockerEnvVarImpl> getEnvVars() {
    return myEnvVars;
  }

  public void setEnvVars(@NotNull List<DockerEnvVarImpl> envVars) {
    myEnvVars = envVars;
  }

  public @Nullable String getContainerName() {
    return myContainerName;
  }

  public void setContainerName(String containerName) {
    myContainerName = containerName;
  }

  public boolean isBuildOnly() {
    return myBuildOnly;
  }

  public void setBuildOnly(boolean buildOnly) {
    myBuildOnly = buildOnly;
  }

  public boolean isBuildKitEnabled() {
    return myBuildKitEnabled;
  }

  public void setBuildKitEnabled(boolean buildKitEnabled) {
    myBuildKitEnabled = buildKitEnabled;
  }

  public boolean isBuildKitEnabledForCompose() {
    return myBuildKitEnabledForCompose;
  }

  public void setBuildKitEnabledForCompose(boolean buildKitEnabledForCompose) {
    myBuildKitEnabledForCompose = buildKitEnabledForCompose;
  }

  /**
   * A copy, so that later edits of this configuration do not change a deployment already made from it.
   */
  public @NotNull DockerComposeDownOptions copyComposeDownOptions() {
    return myComposeDownOptions.copy();
  }

  public void setComposeDownOptions(@NotNull DockerComposeDownOptions composeDownOptions) {
    myComposeDownOptions = composeDownOptions;
  }

  public @Nullable String getImageTag() {
    return myImageTag;
  }

  public void setImageTag(String imageTag) {
    myImageTag = imageTag;
  }

  public @Nullable String getEntrypoint() {
    return myEntrypoint;
  }

  public void setEntrypoint(String entrypoint) {
    myEntrypoint = entrypoint;
  }

  public @Nullable String getCommand() {
    return myCommand;
  }

  public void setCommand(String command) {
    myCommand = command;
  }

  public @NotNull List<DockerPortBindingImpl> getPortBindings() {
    return myPortBindings;
  }

  public void setPortBindings(@NotNull List<DockerPortBindingImpl> portBindings) {
    myPortBindings = portBindings;
  }

  public boolean isPublishAllPorts() {
    return myPublishAllPorts;
  }

  public void setPublishAllPorts(boolean publishAllPorts) {
    myPublishAllPorts = publishAllPorts;
  }

  public @NotNull List<DockerLinkImpl> getLinks() {
    return myLinks;
  }

  public void setLinks(@NotNull List<DockerLinkImpl> links) {
    myLinks = links;
  }

  public @NotNull List<DockerVolumeBindingImpl> getVolumeBindings() {
    return myVolumeBindings;
  }

  public void setVolumeBindings(@NotNull List<DockerVolumeBindingImpl> volumeBindings) {
    myVolumeBindings = volumeBindings;
  }

  /**
   * Stores the path as given, without the separator conversion of the setter below.
   */
  public void setJSONFilePath(String JSONFilePath) {
    myJSONFilePath = JSONFilePath;
  }

  public void setSystemDependentJSONFilePath(String JSONFilePath) {
    // Null stays null; backslashes become slashes, e.g. conf\run.json is stored as conf/run.json.
    myJSONFilePath = JSONFilePath == null ? null : FileUtil.toSystemIndependentName(JSONFilePath);
  }

  /**
   * The container settings file (docker-java's create-container JSON), in the form of this system.
   */
  public @Nullable String getSystemDependentJSONFilePath() {
    // The reverse conversion, e.g. conf/run.json comes back as conf\run.json on Windows and
    // unchanged elsewhere.
    return myJSONFilePath == null ? null : FileUtil.toSystemDependentName(myJSONFilePath);
  }

  public @NotNull StartBrowserSettings getStartBrowserSettings() {
    return myStartBrowserSettings;
  }

  public void setStartBrowserSettings(@NotNull StartBrowserSettings startBrowserSettings) {
    myStartBrowserSettings = startBrowserSettings;
  }

  public @Nullable Integer getDebugPort() {
    return myDebugPort;
  }

  public void setDebugPort(Integer debugPort) {
    myDebugPort = debugPort;
  }

  /**
   * The port the debuggee listens on inside the container: the container port that the debug port is published
   * from, by this configuration's port bindings or by its container settings file; null when neither publishes it.
   */
  public @Nullable String getRemoteDebugPort(@NotNull Project project) {
    // Without a debug port there is nothing to look up.
    if (myDebugPort == null) return null;
    // The configuration's own bindings are checked first, so they win over the file. The first one
    // whose host port equals the debug port gives its container port, e.g. a binding of host 5005
    // to container 8000 with debug port 5005 gives "8000".
    for (DockerPortBindingImpl binding : myPortBindings) {
      if (myDebugPort.equals(binding.getHostPort())) return String.valueOf(binding.getContainerPort());
    }
    // A stored path that does not resolve to an existing file ends the search with null.
    File json = myJSONFilePath == null ? null : ProjectAwareHelper.getSourceFile(project, myJSONFilePath);
    if (json == null) return null;
    try {
      // Parsed with Jackson into docker-java's create-container model; a read or parse failure is
      // an IOException, lands in the catch and gives null.
      CreateContainerCmdConfig settings = new ObjectMapper().readValue(json, CreateContainerCmdConfig.class);
      // A file without host config or port bindings publishes nothing.
      Ports ports = settings.getHostConfig() == null ? null : settings.getHostConfig().getPortBindings();
      if (ports == null) return null;
      for (Map.Entry<ExposedPort, Ports.Binding[]> entry : ports.getBindings().entrySet()) {
        // A port with no bindings counts as an empty array. The host side is compared as text, so
        // the spec "5005" matches debug port 5005 but a range such as "5005-5010" does not; a
        // match returns the exposed port's number.
        for (Ports.Binding binding : entry.getValue() == null ? new Ports.Binding[0] : entry.getValue()) {
          if (String.valueOf(myDebugPort).equals(binding.getHostPortSpec())) return String.valueOf(entry.getKey().getPort());
        }
      }
    }
    catch (IOException ignored) {
    }
    // Reached when nothing publishes the debug port, or after the file failed to read.
    return null;
  }

  /**
   * Further `docker run` options.
   */
  public @Nullable String getRunCliOptions() {
    return myRunCliOptions;
  }

  public void setRunCliOptions(String runCliOptions) {
    myRunCliOptions = runCliOptions;
  }

  public boolean isPortBindingsExpanded() {
    return myPortBindingsExpanded;
  }

  public void setPortBindingsExpanded(boolean portBindingsExpanded) {
    myPortBindingsExpanded = portBindingsExpanded;
  }

  public boolean isLinksExpanded() {
    return myLinksExpanded;
  }

  public void setLinksExpanded(boolean linksExpanded) {
    myLinksExpanded = linksExpanded;
  }

  public boolean isVolumeBindingsExpanded() {
    return myVolumeBindingsExpanded;
  }

  public void setVolumeBindingsExpanded(boolean volumeBindingsExpanded) {
    myVolumeBindingsExpanded = volumeBindingsExpanded;
  }

  public boolean isEnvVarsExpanded() {
    return myEnvVarsExpanded;
  }

  public void setEnvVarsExpanded(boolean envVarsExpanded) {
    myEnvVarsExpanded = envVarsExpanded;
  }

  /**
   * The configuration's files as the project stores them: a path inside the project's folder relative to it,
   * any other absolute; read back against that folder.
   */
  public static final class ProjectAwareHelper {
    /**
     * The configuration's source file (Dockerfile or first compose file); null when none is set or it does not exist.
     */
    public static @Nullable File getSourceFile(@NotNull Project project, @NotNull DockerDeploymentConfiguration configuration) {
      return getSourceFile(project, configuration.getSourceFilePath());
    }

    public static @Nullable File getSourceFile(@NotNull Project project, @Nullable String path) {
      // Asks for a regular file, not a folder.
      return getSourceFile(project, path, false);
    }

    /**
     * The file (with {@code folder}, the folder) a stored path names: an absolute path as it is, a relative one against
     * the project's folder. Null when no such file (folder) exists.
     */
    public static @Nullable File getSourceFile(@NotNull Project project, @Nullable String path, boolean folder) {
      // Null and empty paths name no file.
      if (path == null || path.isEmpty()) return null;
      // Stored paths may use slashes, so they are turned into this system's separators first.
      File file = new File(FileUtil.toSystemDependentName(path));
      // A relative path is joined to the project folder; with no base path it stays relative and
      // resolves against the process's working directory.
      if (!file.isAbsolute() && project.getBasePath() != null) file = new File(project.getBasePath(), file.getPath());
      // The file must exist and be of the requested kind, else null; e.g. a folder path asked for
      // as a file gives null.
      return (folder ? file.isDirectory() : file.isFile()) ? file : null;
    }

    public static @NotNull String getPathToStore(@NotNull Project project, @NotNull VirtualFile file) {
      // The virtual file's path is taken as a local file path.
      return getPathToStore(project, new File(file.getPath()));
    }

    public static @NotNull String getPathToStore(@NotNull Project project, @NotNull File file) {
      // Made absolute and switched to slashes so it can be compared with the base path.
      String path = FileUtil.toSystemIndependentName(file.getAbsolutePath());
      String base = project.getBasePath() == null ? null : FileUtil.toSystemIndependentName(project.getBasePath());
      // Relative only strictly inside the base, thanks to the appended slash: with base /p,
      // /p/docker/Dockerfile is stored as docker/Dockerfile, while /p2/Dockerfile and /p itself
      // stay absolute.
      return base != null && path.startsWith(base + "/") ? path.substring(base.length() + 1) : path;
    }

    public static void setSourceFile(@NotNull Project project, @NotNull DockerDeploymentConfiguration configuration, @NotNull VirtualFile file) {
      configuration.setSourceFilePath(getPathToStore(project, file));
    }

    public static void setSourceFile(@NotNull Project project, @NotNull DockerDeploymentConfiguration configuration, @NotNull File file) {
      // Replaces only the primary path; the secondary files stay as they were.
      configuration.setSourceFilePath(getPathToStore(project, file));
    }

    /**
     * The first file becomes the source file, the others the secondary ones.
     */
    public static void setManySourceFiles(@NotNull Project project, @NotNull DockerDeploymentConfiguration configuration,
                                          @NotNull List<File> files) {
      List<String> paths = new ArrayList<>();
      for (File file : files) paths.add(getPathToStore(project, file));
      // An empty list clears the source path; e.g. three files give the first as the source and
      // the other two, in order, as secondary files.
      configuration.setSourceFilePath(paths.isEmpty() ? null : paths.get(0));
      // The sublist is copied into a new list so the stored list does not depend on the local one;
      // with one file or none the secondary list is emptied.
      configuration.setSecondarySourceFiles(paths.size() > 1 ? new ArrayList<>(paths.subList(1, paths.size())) : new ArrayList<>());
    }
  }
}
