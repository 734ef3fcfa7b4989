package com.intellij.docker.agent.terminal.pipe;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.remoteServer.agent.util.CloudAgentLogger;
import kotlinx.coroutines.CoroutineScope;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.io.UncheckedIOException;
import java.nio.channels.Channels;
import java.nio.channels.Pipe;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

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
  private final List<OutputStream> myViews = new ArrayList<>();
  private boolean myClosed;

  protected DockerTerminalPipe(@NotNull String name, @NotNull CloudAgentLogger logger) {
    myName = name;
    myLogger = logger;
  }

  public synchronized void write(byte @NotNull [] bytes, int offset, int length) {
    if (myClosed) return;
    try {
      myOutput.write(bytes, offset, length);
      for (Iterator<OutputStream> it = myViews.iterator(); it.hasNext(); ) {
        OutputStream view = it.next();
        try {
          view.write(bytes, offset, length);
        }
        catch (IOException e) {
          myLogger.debugEx(e);
          it.remove();
        }
      }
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
    for (OutputStream view : myViews) {
      try {
        view.close();
      }
      catch (IOException e) {
        myLogger.debugEx(e);
      }
    }
    myViews.clear();
    myLogger.debug(myName + " closed");
  }

  /**
   * A terminal view: it gets what was written so far, then each write.
   */
  public synchronized void addView(@NotNull OutputStream view) {
    byte[] bytes = addViewOfLaterWrites(view);
    try {
      view.write(bytes);
    }
    catch (IOException e) {
      myLogger.debugEx(e);
    }
  }

  /**
   * Adds a view that gets each later write; what was written so far is returned.
   */
  private synchronized byte @NotNull [] addViewOfLaterWrites(@NotNull OutputStream view) {
    flush();
    myViews.add(view);
    return myContent.toByteArray();
  }

  /**
   * A message of the IDE's own between the command's output, on a line of its own.
   */
  public void printInfo(@NotNull String text) {
    println(text);
  }

  /**
   * A step of the IDE's own, dimmed, on a line of its own.
   */
  public void printlnSystem(@NotNull String text) {
    println("\u001b[90m" + text + "\u001b[0m");
  }

  /**
   * An error of the IDE's own, in red, on a line of its own.
   */
  public void printlnError(@NotNull String text) {
    println("\u001b[31m" + text + "\u001b[0m");
  }

  public void println(@NotNull String text) {
    print(text + "\r\n");
  }

  public void println() {
    println("");
  }

  /**
   * What a terminal reads: the output from its start, then each write.
   */
  public @NotNull InputStream getTerminalOutput() {
    try {
      Pipe pipe = Pipe.open();
      byte[] bytes = addViewOfLaterWrites(Channels.newOutputStream(pipe.sink()));
      return new SequenceInputStream(new ByteArrayInputStream(bytes), Channels.newInputStream(pipe.source()));
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /**
   * What is typed into the terminal: the command's output takes no input.
   */
  public @NotNull OutputStream getTerminalInput() {
    return OutputStream.nullOutputStream();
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

    /**
     * A pipe of the IDE's side, living as long as the scope that owns its terminal.
     */
    public WithTty(@NotNull CoroutineScope scope) {
      this("DockerTerminalPipe");
    }

    public WithTty(@NotNull String name) {
      this(name, new CloudAgentLogger() {
        private final Logger LOG = Logger.getInstance(DockerTerminalPipe.class);

        @Override
        public void debugEx(Exception exception) {
          LOG.debug(exception);
        }

        @Override
        public void debug(String message) {
          LOG.debug(message);
        }
      });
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
