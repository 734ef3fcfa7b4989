package com.intellij.docker.agent;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

/**
 * Pipe ends for terminal streams, with room for a burst of console output.
 */
public final class SimpleTerminalPipe {
  private static final int PIPE_SIZE = 64 * 1024;

  private SimpleTerminalPipe() {
  }

  public static class MyPipedInputStream extends PipedInputStream {
    public MyPipedInputStream() {
      super(PIPE_SIZE);
    }
  }

  public static class MyPipedOutputStream extends PipedOutputStream {
    public MyPipedOutputStream(PipedInputStream sink) throws IOException {
      super(sink);
    }
  }
}
