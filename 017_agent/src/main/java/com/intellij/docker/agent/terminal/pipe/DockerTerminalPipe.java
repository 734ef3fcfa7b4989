package com.intellij.docker.agent.terminal.pipe;

import com.intellij.remoteServer.agent.util.CloudAgentLogger;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;

/**
 * The console output of a command on its way to a terminal view. Everything written is kept, so a
 * view opened later shows the output from its start. Writes after close are dropped.
 */
public abstract class DockerTerminalPipe {
  private final @NotNull String myName;
  private final @NotNull CloudAgentLogger myLogger;
  private final ByteArrayOutputStream myContent = new ByteArrayOutputStream();
  private OutputStream myOutput = myContent;
  private boolean myClosed;

  protected DockerTerminalPipe(@NotNull String name, @NotNull CloudAgentLogger logger) {
    myName = name;
    myLogger = logger;
  }

  public synchronized void write(byte @NotNull [] bytes, int offset, int length) {
    if (myClosed) return;
    try {
      myOutput.write(bytes, offset, length);
    }
    catch (IOException e) {
      myLogger.debugEx(e);
    }
  }

  public void print(@NotNull String text) {
    byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
    write(bytes, 0, bytes.length);
  }

  public synchronized void flush() {
    try {
      myOutput.flush();
    }
    catch (IOException e) {
      myLogger.debugEx(e);
    }
  }

  public synchronized void close() {
    if (myClosed) return;
    flush();
    myClosed = true;
    myLogger.debug(myName + " closed");
  }

  /**
   * What was written so far, as text.
   */
  public synchronized @NotNull String getText() {
    flush();
    return myContent.toString(StandardCharsets.UTF_8);
  }

  protected synchronized void setBuffered(boolean buffered) {
    flush();
    myOutput = buffered ? new BufferedOutputStream(myContent) : myContent;
  }

  /**
   * A pipe to a terminal that takes the raw output of a process run with a tty: control sequences
   * included, stdout and stderr mixed.
   */
  public static class WithTty extends DockerTerminalPipe {
    public WithTty(@NotNull String name, @NotNull CloudAgentLogger logger) {
      super(name, logger);
    }

    public @NotNull WithTty setUseBufferedWriter(boolean useBufferedWriter) {
      setBuffered(useBufferedWriter);
      return this;
    }

    public @NotNull WithTty setShowCursor(boolean showCursor) {
      print(showCursor ? "\u001b[?25h" : "\u001b[?25l");
      return this;
    }
  }
}
