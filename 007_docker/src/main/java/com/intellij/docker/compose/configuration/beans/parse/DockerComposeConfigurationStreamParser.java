/*
 * Defines a parse step over a Reader plus a default that opens a file path as UTF-8 text and hands
 * the reader to that step.
 */
package com.intellij.docker.compose.configuration.beans.parse;

import com.intellij.docker.compose.configuration.beans.common.DockerComposeConfiguration;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;

/**
 * Deserializes docker-compose output, content of docker-compose configuration files, to convenient beans
 * representing docker-compose configuration.
 */
public interface DockerComposeConfigurationStreamParser {

  @NotNull
  DockerComposeConfiguration parseBean(@NotNull Reader reader) throws IOException;

  @NotNull
  default DockerComposeConfiguration parseBean(@NotNull String path) throws IOException {
    // The try-with-resources closes the file even when parsing throws; a path that cannot be
    // opened fails with an IOException from FileInputStream.
    try (Reader reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8))) {
      return parseBean(reader);
    }
  }
}
