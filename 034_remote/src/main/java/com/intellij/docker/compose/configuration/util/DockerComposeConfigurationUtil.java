/*
 * Resolves a user-given compose path to the files to run, checking the file system at call time. A
 * folder yields at most two files, base before override, and an empty result is thrown rather than
 * returned.
 */
package com.intellij.docker.compose.configuration.util;

import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class DockerComposeConfigurationUtil {
  private DockerComposeConfigurationUtil() { }

  /**
   * A file gives itself; a folder its docker-compose.yml and docker-compose.override.yml, those
   * that stand there; nothing found is a FileNotFoundException.
   */
  public static @NotNull List<Path> findConfigurationFiles(@NotNull String pathOrFile) throws FileNotFoundException {
    Path path = Paths.get(pathOrFile);
    List<Path> files = new ArrayList<>();
    if (Files.isDirectory(path)) {
      for (String name : List.of("docker-compose.yml", "docker-compose.override.yml")) {
        // A folder holding only the override file yields just that one entry, so the first entry
        // is not always the base file.
        if (Files.isRegularFile(path.resolve(name))) files.add(path.resolve(name));
      }
    }
    else if (Files.isRegularFile(path)) {
      files.add(path);
    }
    if (files.isEmpty()) {
      throw new FileNotFoundException("No Docker Compose configuration file found at " + pathOrFile);
    }
    return files;
  }
}
