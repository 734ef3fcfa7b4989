package com.intellij.docker.compose.configuration.beans;

import com.intellij.docker.compose.configuration.beans.common.DockerComposeConfiguration;
import com.intellij.docker.compose.configuration.beans.parse.DockerComposeConfigurationParserUtil;

import java.io.IOException;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads a compose project, given by its files (the first is the base one), into its configuration.
 */
public interface DockerComposeConfigurationParser {

  @NotNull
  DockerComposeConfiguration parseBean(@NotNull List<String> dockerComposeFilePaths) throws IOException;

  /**
   * What the result depends on besides the files; null when the result may not be cached.
   */
  @Nullable
  Object getEssentialInfoForCaching();

  /**
   * The shared parser of the IDE's screens.
   */
  static @NotNull DockerComposeConfigurationParser newInstance() {
    return DockerComposeConfigurationParserUtil.defaultParserForUi();
  }
}
