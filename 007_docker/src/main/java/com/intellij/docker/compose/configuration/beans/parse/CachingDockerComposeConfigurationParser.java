package com.intellij.docker.compose.configuration.beans.parse;

import com.google.common.base.Preconditions;
import com.intellij.docker.compose.configuration.beans.DockerComposeConfigurationParser;
import com.intellij.docker.compose.configuration.beans.common.DockerComposeConfiguration;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Wraps another parser and reuses its last result, or its last IOException, while the same files are
 * unchanged and the underlying cache key is unchanged.
 */
public class CachingDockerComposeConfigurationParser implements DockerComposeConfigurationParser {

  private final DockerComposeConfigurationParser myUnderlying;

  private final Object monitor = new Object();
  private DockerComposeConfiguration cachedValue;
  private IOException cachedIOException;
  private @Nullable Object underlyingEssentialInfoForCaching;
  private @NotNull List<String> cachedPaths = List.of();
  /**
   * One stamp per path, in the order of the paths that were parsed; it starts empty so the first
   * call always parses.
   */
  private long @NotNull [] cachedStamps = new long[0];

  public CachingDockerComposeConfigurationParser(DockerComposeConfigurationParser underlying) {
    myUnderlying = underlying;
  }

  @Override
  public @NotNull DockerComposeConfiguration parseBean(@NotNull List<String> dockerComposeFilePaths) throws IOException {
    Preconditions.checkArgument(!dockerComposeFilePaths.isEmpty(), "Got empty dockerComposeFilePaths");
    LocalFileSystem localFileSystem = LocalFileSystem.getInstance();
    // Stamps are read outside the monitor, under a read action, because they come from the virtual
    // file system.
    long[] actualStamps = ReadAction.compute(() -> getTimeStamps(localFileSystem, dockerComposeFilePaths));
    synchronized (monitor) {
      Object newCacheKey = myUnderlying.getEssentialInfoForCaching();
      if (newCacheKey == null) {
        // underlying does not support caching
        return myUnderlying.parseBean(dockerComposeFilePaths);
      }
      // Other files, a new underlying key (for example, another tool path) or any file whose stamp
      // changed forces a fresh parse.
      if (!cachedPaths.equals(dockerComposeFilePaths) || !Objects.equals(underlyingEssentialInfoForCaching, newCacheKey) ||
          timestampsExpired(cachedStamps, actualStamps)) {
        // A successful parse must not rethrow the failure from an earlier attempt.
        cachedIOException = null;
        try {
          cachedValue = myUnderlying.parseBean(dockerComposeFilePaths);
        }
        catch (IOException ioException) {
          // The failure is cached too, so the same IOException is rethrown until the files or key
          // change.
          cachedIOException = ioException;
        }
        finally {
          // Paths, stamps and key are stored whether parsing succeeded or failed.
          cachedPaths = List.copyOf(dockerComposeFilePaths);
          cachedStamps = actualStamps;
          underlyingEssentialInfoForCaching = newCacheKey;
        }
      }
      if (cachedIOException != null) {
        throw cachedIOException;
      }
      return cachedValue;
    }
  }

  @Override
  public @Nullable Object getEssentialInfoForCaching() {
    // this caching parser does not support caching for itself
    return null;
  }

  private static long @NotNull [] getTimeStamps(LocalFileSystem localFileSystem, @NotNull List<String> dockerComposeFilePaths) {
    long[] result = new long[dockerComposeFilePaths.size()];
    int count = 0;
    for (String path : dockerComposeFilePaths) {
      VirtualFile virtualFile = localFileSystem.findFileByPath(path);
      // A missing file gets Long.MAX_VALUE: one that vanishes or appears after caching changes its
      // stamp, while one still missing compares equal.
      result[count++] = virtualFile != null ? virtualFile.getTimeStamp() : Long.MAX_VALUE;
    }
    return result;
  }

  private static boolean timestampsExpired(long@NotNull []cachedStamps, long@NotNull[] actualStamps) {
    // A different number of paths always means a re-parse.
    if (cachedStamps.length != actualStamps.length) { // just in case
      return true;
    }
    for (int i = 0; i < cachedStamps.length; i++) {
      // Any changed stamp expires the cache, also that of a file created since caching.
      if (cachedStamps[i] != actualStamps[i]) {
        return true;
      }
    }
    return false;
  }
}
