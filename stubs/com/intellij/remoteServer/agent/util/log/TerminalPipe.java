// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.remoteServer.agent.util.log;

import com.intellij.remoteServer.agent.util.CloudAgentLoggingHandler;

import java.io.InputStream;
import java.io.OutputStream;

/** Hands the pipe's streams to the handler as a terminal. */
public abstract class TerminalPipe {
  private final String myPipeName;
  private final CloudAgentLoggingHandler myLoggingHandler;
  private TerminalListener myListener;

  public TerminalPipe(String pipeName, CloudAgentLoggingHandler loggingHandler) {
    myPipeName = pipeName;
    myLoggingHandler = loggingHandler;
  }

  public void open() {
    myListener = myLoggingHandler.createTerminal(myPipeName, getOutputStream(), getInputStream(), getStderr());
    myListener.setTtyResizeHandler(getTtyResizeHandler());
  }

  public void close() {
    if (myListener != null) {
      myListener.close();
    }
  }

  protected TerminalListener.TtyResizeHandler getTtyResizeHandler() {
    return null;
  }

  protected abstract OutputStream getOutputStream();

  protected abstract InputStream getInputStream();

  protected abstract InputStream getStderr();
}
