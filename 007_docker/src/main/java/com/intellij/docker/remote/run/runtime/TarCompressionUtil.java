package com.intellij.docker.remote.run.runtime;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.compress.compressors.CompressorException;
import org.apache.commons.compress.compressors.CompressorStreamFactory;
import org.jetbrains.annotations.NotNull;

/**
 * Archives from the engine come as plain tar; one that is compressed (gzip, bzip2, xz, ...) is read through its
 * decompressor.
 */
public final class TarCompressionUtil {
  private TarCompressionUtil() {
  }

  public static @NotNull InputStream uncompressStream(@NotNull InputStream in) throws IOException {
    InputStream marked = in.markSupported() ? in : new BufferedInputStream(in);
    String compression;
    try {
      compression = CompressorStreamFactory.detect(marked);
    }
    catch (CompressorException e) {
      // no compressor's signature: the tar itself
      return marked;
    }
    try {
      return new CompressorStreamFactory().createCompressorInputStream(compression, marked);
    }
    catch (CompressorException e) {
      throw new IOException(e);
    }
  }
}
