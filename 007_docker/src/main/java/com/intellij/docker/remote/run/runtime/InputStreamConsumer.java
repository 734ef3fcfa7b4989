/*
 * Reads a stream on a pooled thread as soon as the consumer is made, so output can drain while the
 * caller does other work; wait4Result then blocks for the text, decoded as UTF-8.
 */
package com.intellij.docker.remote.run.runtime;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.progress.ProgressIndicator;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.jetbrains.annotations.Nullable;

/**
 * Reads a stream to its end on a pooled thread, as text; a missing stream reads as empty.
 */
public final class InputStreamConsumer {
  private final Future<String> myResult;

  private InputStreamConsumer(@Nullable InputStream stream) {
    myResult = ApplicationManager.getApplication().executeOnPooledThread(
      () -> stream == null ? "" : new String(stream.readAllBytes(), StandardCharsets.UTF_8));
  }

  public static InputStreamConsumer consume(@Nullable InputStream stream, @Nullable ProgressIndicator indicator) {
    return new InputStreamConsumer(stream);
  }

  /**
   * Blocks until the read ends; an interrupt restores the thread's flag and, like a read failure,
   * comes back as an IOException, the latter carrying the read's own exception as its cause.
   */
  public String wait4Result() throws IOException {
    try {
      return myResult.get();
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new IOException(e);
    }
    catch (ExecutionException e) {
      throw new IOException(e.getCause());
    }
  }
}
