// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.remoteServer.util;

import com.intellij.remoteServer.agent.util.CloudAgentLoggingHandler;
import com.intellij.remoteServer.agent.util.log.LogListener;
import com.intellij.remoteServer.agent.util.log.TerminalListener;

import java.io.InputStream;
import java.io.OutputStream;

/** A logging handler that shows nothing: messages and logs are dropped, terminals have no view. */
public class CloudSilentLoggingHandlerImpl implements CloudAgentLoggingHandler {
  @Override
  public String getProjectHash() {
    return null;
  }

  @Override
  public void println(String message) {
  }

  @Override
  public LogListener getOrCreateLogListener(String pipeName) {
    return new LogListener() {
      @Override
      public void lineLogged(String line) {
      }

      @Override
      public void close() {
      }
    };
  }

  @Override
  public boolean isTtySupported() {
    return false;
  }

  @Override
  public TerminalListener createTerminal(String pipeName, OutputStream stdin, InputStream stdout, InputStream stderr) {
    return new TerminalListener() {
      @Override
      public void setTtyResizeHandler(TtyResizeHandler ttyResizeHandler) {
      }

      @Override
      public void close() {
      }
    };
  }
}
