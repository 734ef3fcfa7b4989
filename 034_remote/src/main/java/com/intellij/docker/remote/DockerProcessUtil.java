/*
 * Packs a Dockerfile and the contents of folders into a temporary tar that serves as a build
 * context. The Dockerfile goes in first under a fixed name. Each folder is then walked, and every
 * entry is stored under its path relative to that folder, so all the folders merge at the archive
 * root.
 */
package com.intellij.docker.remote;

import com.intellij.openapi.util.io.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.jetbrains.annotations.NotNull;

public final class DockerProcessUtil {
  private DockerProcessUtil() {
  }

  /**
   * A build context as a tar: the Dockerfile as "Dockerfile", then the contents of each folder at the context's root.
   */
  public static @NotNull File buildDockerImageArchive(@NotNull File dockerfile, @NotNull File[] folders) throws IOException {
    File archive = FileUtil.createTempFile("docker-context", ".tar", true);
    try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new FileOutputStream(archive))) {
      // POSIX long-name mode lets entry names exceed the classic 100-character tar limit instead
      // of failing.
      tar.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
      add(tar, dockerfile.toPath(), "Dockerfile");
      for (File folder : folders) {
        try (Stream<Path> files = Files.walk(folder.toPath())) {
          // skip(1) drops the walked folder itself, whose relative path would be empty; subfolders
          // still get their own entries, before their contents, in walk order.
          for (Path file : (Iterable<Path>)files.skip(1)::iterator) {
            // Separators become '/', so on Windows "sub\app.py" is stored as "sub/app.py".
            add(tar, file, FileUtil.toSystemIndependentName(folder.toPath().relativize(file).toString()));
          }
        }
      }
    }
    return archive;
  }

  private static void add(TarArchiveOutputStream tar, Path file, String name) throws IOException {
    tar.putArchiveEntry(new TarArchiveEntry(file.toFile(), name));
    // A directory gets a header only; a regular file's bytes follow its header before the entry is
    // closed.
    if (Files.isRegularFile(file)) Files.copy(file, tar);
    tar.closeArchiveEntry();
  }
}
