/*
 * Logging handler that keeps the stdin, stdout and stderr streams passed in when a terminal is
 * created, and lets callers block until that terminal closes. A semaphore lowered in the
 * constructor is raised by the terminal listener's close, which releases wait4.
 */
package com.intellij.docker.remote.run.runtime;

import com.intellij.remoteServer.agent.util.log.TerminalListener;
import com.intellij.remoteServer.util.CloudSilentLoggingHandlerImpl;
import com.intellij.util.concurrency.Semaphore;

import java.io.InputStream;
import java.io.OutputStream;

public class RemoteDockerCloudLoggingHandler extends CloudSilentLoggingHandlerImpl {

  private InputStream myTerminalOutput;
  private OutputStream myTerminalInput;
  private InputStream myStderr;
  private final Semaphore mySemaphore = new Semaphore();

  public RemoteDockerCloudLoggingHandler() {
    // Lowered once here so that wait4 blocks until the terminal listener is closed.
    mySemaphore.down();
  }

  public InputStream getTerminalOutput() {
    return myTerminalOutput;
  }

  public OutputStream getTerminalInput() {
    return myTerminalInput;
  }

  public InputStream getStderr() {
    return myStderr;
  }

  @Override
  public TerminalListener createTerminal(String pipeName,
                                         OutputStream stdin,
                                         InputStream stdout,
                                         InputStream stderr) {
    // A later terminal replaces these streams, so the getters return the most recent terminal's
    // streams.
    myTerminalOutput = stdout;
    myTerminalInput = stdin;
    myStderr = stderr;
    return new TerminalListener() {
      @Override
      public void setTtyResizeHandler(TtyResizeHandler ttyResizeHandler) {
      }

      @Override
      public void close() {
        mySemaphore.up();
      }
    };
  }

  /**
   * Returns at once if the terminal has already been closed.
   */
  public void wait4() {
    mySemaphore.waitFor();
  }
}
