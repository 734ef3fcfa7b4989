/*
 * Lets plugins connect a credentials language contribution to Docker Compose service discovery:
 * subclasses supply only getLanguageContribution, and the editor finds the subclass instance by
 * comparing that value. getDockerComposeConfigurationInfo resolves the given paths to
 * configuration files, parses them together and collects the service names. The result is returned
 * as an immutable DockerComposeConfigurationInfo.
 */
package com.intellij.docker.remote;

import com.intellij.docker.compose.configuration.beans.DockerComposeConfigurationParser;
import com.intellij.docker.compose.configuration.beans.common.DockerComposeConfiguration;
import com.intellij.docker.compose.configuration.beans.v1.DockerComposeConfigurationV1;
import com.intellij.docker.compose.configuration.beans.v2.DockerComposeConfigurationV2;
import com.intellij.docker.compose.configuration.util.DockerComposeConfigurationUtil;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.remote.ext.CredentialsLanguageContribution;
import com.intellij.util.containers.ContainerUtil;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public abstract class DockerComposeCredentialsEditorLanguageContribution<T extends CredentialsLanguageContribution> {
  public static final ExtensionPointName<DockerComposeCredentialsEditorLanguageContribution> EP_NAME =
    ExtensionPointName.create("com.intellij.docker.remote.dockerComposeCredentialsEditorLanguageContribution");

  /**
   * Immutable snapshot: both collections are copied in the constructor and wrapped as
   * unmodifiable, and the service set keeps insertion order.
   */
  public static class DockerComposeConfigurationInfo {
    private final @NotNull List<Path> myConfigurationFiles;
    private final @NotNull Set<String> myServices;

    public DockerComposeConfigurationInfo(@NotNull List<Path> configurationFiles, @NotNull Set<String> services) {
      myConfigurationFiles = Collections.unmodifiableList(new ArrayList<>(configurationFiles));
      myServices = Collections.unmodifiableSet(new LinkedHashSet<>(services));
    }

    public @NotNull List<Path> getConfigurationFiles() {
      return myConfigurationFiles;
    }

    public @NotNull Set<String> getServices() {
      return myServices;
    }
  }

  /**
   * Returns an empty result without parsing when the list is empty. A single entry is resolved
   * through findConfigurationFiles, and the resolved paths replace the input for parsing; two or
   * more entries are used as given. For example, ["a.yml", "b.yml"] is parsed as exactly those two
   * paths.
   */
  public @NotNull DockerComposeConfigurationInfo getDockerComposeConfigurationInfo(@NotNull List<String> configurationPathOrFiles)
    throws IOException {
    if (configurationPathOrFiles.isEmpty()) {
      return new DockerComposeConfigurationInfo(Collections.emptyList(), Collections.emptySet());
    }
    final List<Path> configurationFiles;
    if (configurationPathOrFiles.size() == 1) {
      configurationFiles = DockerComposeConfigurationUtil.findConfigurationFiles(configurationPathOrFiles.get(0));
      configurationPathOrFiles = ContainerUtil.map(configurationFiles, Path::toString);
    }
    else {
      configurationFiles = configurationPathOrFiles.stream().map(p -> Paths.get(p)).collect(Collectors.toList());
    }

    final Set<String> services;
    try {
      DockerComposeConfiguration configuration = DockerComposeConfigurationParser.newInstance().parseBean(configurationPathOrFiles);
      // Version 1 and version 2 configurations both yield the keys of their services map, copied
      // into a LinkedHashSet that keeps the map's key order.
      services = new LinkedHashSet<>(configuration.accept(new DockerComposeConfiguration.Visitor<Set<String>>() {
        @Override
        public Set<String> visit(@NotNull DockerComposeConfigurationV1 configuration) {
          return configuration.getServices().keySet();
        }

        @Override
        public Set<String> visit(@NotNull DockerComposeConfigurationV2 configuration) {
          return configuration.getServices().keySet();
        }
      }));
    }
    catch (IOException e) {
      final String filesList = configurationPathOrFiles.stream().map(x -> "\"" + x + "\"").collect(Collectors.joining(", "));
      // The new message lists every parsed path in quotes, for example Error while parsing
      // "a.yml", "b.yml": followed by the parser's own message.
      throw new IOException(String.format("Error while parsing %s: %s", filesList, e.getMessage()));
    }
    return new DockerComposeConfigurationInfo(configurationFiles, services);
  }

  public abstract @NotNull T getLanguageContribution();
}
