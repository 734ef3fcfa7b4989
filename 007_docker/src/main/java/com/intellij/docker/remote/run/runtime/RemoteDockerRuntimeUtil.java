/*
 * Fetches a path out of a container as the engine's tar archive and either unpacks it under a
 * local folder or hands it over as a temporary file. Both download forms obtain the stream through
 * openArchive on the agent executor; extraction, from a stream or a file, goes through doExtract,
 * which renames each entry through a mapping and then swaps its first name for the target folder.
 */
package com.intellij.docker.remote.run.runtime;

import com.intellij.docker.agent.DockerAgentApplication;
import com.intellij.remoteServer.util.AgentTaskExecutor;
import com.intellij.remoteServer.util.ServerRuntimeException;
import com.intellij.util.Function;
import com.intellij.util.ThrowableConsumer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Map;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Copies folders out of containers: the engine hands a tar whose entries start with the folder's name.
 */
public final class RemoteDockerRuntimeUtil {
  private RemoteDockerRuntimeUtil() {
  }

  public static void download(@NotNull DockerAgentApplication application,
                              @NotNull AgentTaskExecutor executor,
                              @NotNull String resourcePath,
                              @NotNull File targetFile,
                              @Nullable Map<String, String> remoteToLocalPathName,
                              @Nullable String machineName) throws IOException, ServerRuntimeException {
    // The archive stream is closed when extraction ends or fails.
    try (InputStream archive = openArchive(application, executor, resourcePath)) {
      extractTar(archive, resourcePath, targetFile, remoteToLocalPathName);
    }
  }

  /**
   * Hands the engine's tar of the path (its entries start with the path's last name) to the consumer as a file, which is
   * deleted afterwards.
   */
  public static void download(@NotNull DockerAgentApplication application,
                              @NotNull AgentTaskExecutor executor,
                              @NotNull String resourcePath,
                              @Nullable String machineName,
                              @NotNull ThrowableConsumer<File, IOException> tarConsumer) throws IOException, ServerRuntimeException {
    // The tar is saved to a temporary file and its stream closed before the consumer runs, so the
    // consumer reads a complete file; the finally deletes the file even when copying or the
    // consumer throws.
    InputStream archive = openArchive(application, executor, resourcePath);
    File tarFile = Files.createTempFile("docker-download", ".tar").toFile();
    try {
      try (archive) {
        Files.copy(archive, tarFile.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
      }
      tarConsumer.consume(tarFile);
    }
    finally {
      Files.deleteIfExists(tarFile.toPath());
    }
  }

  /** The engine's tar of the path. */
  private static @NotNull InputStream openArchive(@NotNull DockerAgentApplication application,
                                                  @NotNull AgentTaskExecutor executor,
                                                  @NotNull String resourcePath) throws IOException, ServerRuntimeException {
    // The copy runs as an agent task, so its errors come back as ServerRuntimeException; a null
    // stream becomes an IOException naming the path.
    InputStream archive = executor.execute(() -> application.copyArchiveFromContainer(resourcePath));
    if (archive == null) throw new IOException("Can't download " + resourcePath);
    return archive;
  }

  public static void extractTar(@NotNull File tarFile,
                                @NotNull String resourcePath,
                                @NotNull File targetFile,
                                @Nullable Function<String, String> remoteToLocalMapping) throws IOException {
    try (InputStream in = new FileInputStream(tarFile)) {
      // With no mapping, entry names are used as they are.
      doExtract(in, targetFile, remoteToLocalMapping == null ? name -> name : remoteToLocalMapping);
    }
  }

  public static void extractTar(@NotNull InputStream inputStream,
                                @NotNull String resourcePath,
                                @NotNull File targetFile,
                                @Nullable Map<String, String> remoteToLocalPathName) throws IOException {
    // Names are looked up whole, e.g. "app/log.txt"; a name not in the map is kept. The stream is
    // left open for the caller to close.
    doExtract(inputStream, targetFile, name -> remoteToLocalPathName == null ? name : remoteToLocalPathName.getOrDefault(name, name));
  }

  /**
   * The path with its first name replaced by the prefix: "dir/a/b" and "/tmp/x" give "/tmp/x/a/b".
   */
  public static @NotNull String replacePathPrefix(@NotNull String path, @NotNull String newPrefix) {
    int slash = path.indexOf('/');
    // A name with no slash, such as the folder's own entry "dir", maps to the prefix itself.
    return slash < 0 ? newPrefix : newPrefix + path.substring(slash);
  }

  private static void doExtract(InputStream in, File targetFile, Function<String, String> mapping) throws IOException {
    TarArchiveInputStream tar = new TarArchiveInputStream(in);
    for (TarArchiveEntry entry; (entry = tar.getNextEntry()) != null; ) {
      // Mapping runs first, then the first name gives way to the target, so entry "dir/a/b" under
      // target "/out" lands at "/out/a/b".
      File file = new File(replacePathPrefix(mapping.fun(entry.getName()), targetFile.getPath()));
      // Paths are compared after normalizing, so an entry like "dir/../../x", which resolves to
      // "/x" under target "/out", stops the extraction with an IOException before this entry is
      // written.
      if (!file.toPath().normalize().startsWith(targetFile.toPath().normalize())) throw new IOException("Entry outside the target: " + entry.getName());
      if (entry.isDirectory()) {
        Files.createDirectories(file.toPath());
      }
      else {
        // Parent folders are made here for files whose folder entry was absent or comes later in
        // the tar.
        Files.createDirectories(file.getParentFile().toPath());
        // Commons Compress ends reads at the current entry's end, so this copies just that entry's
        // bytes, overwriting any file already there.
        Files.copy(tar, file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }
}
