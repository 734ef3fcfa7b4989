// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.remoteServer.util;

import com.intellij.remoteServer.agent.util.CloudAgentLoggingHandler;
import com.intellij.remoteServer.agent.util.log.LogListener;
import com.intellij.remoteServer.agent.util.log.TerminalListener;
import com.intellij.remoteServer.impl.runtime.log.DeploymentLogManagerImpl;
import com.intellij.remoteServer.impl.runtime.log.LoggingHandlerImpl;
import com.intellij.remoteServer.impl.runtime.log.TerminalHandlerBase;

import java.io.InputStream;
import java.io.OutputStream;

/** Feeds what the agent logs into the deployment's log manager: each pipe becomes an additional log or terminal. */
public class CloudLoggingHandlerImpl implements CloudAgentLoggingHandler {
  private final DeploymentLogManagerImpl myLogManager;

  public CloudLoggingHandlerImpl(DeploymentLogManagerImpl logManager) {
    myLogManager = logManager;
  }

  @Override
  public String getProjectHash() {
    return myLogManager.getProject().getLocationHash();
  }

  @Override
  public void println(String message) {
    myLogManager.getMainLoggingHandler().print(message + "\n");
  }

  @Override
  public LogListener getOrCreateLogListener(String pipeName) {
    // Each call adds a new additional log, even for a pipe name already seen, unlike the IDE,
    // which keeps one listener per pipe name and returns it again.
    LoggingHandlerImpl handler = myLogManager.addAdditionalLog(pipeName);
    return new LogListener() {
      @Override
      public void lineLogged(String line) {
        handler.print(line + "\n");
      }

      @Override
      public void close() {
        handler.close();
      }
    };
  }

  @Override
  public boolean isTtySupported() {
    return true;
  }

  @Override
  public TerminalListener createTerminal(String pipeName, OutputStream stdin, InputStream stdout, InputStream stderr) {
    TerminalHandlerBase handler = myLogManager.addTerminal(pipeName, stdin, stdout, stderr);
    return new TerminalListener() {
      @Override
      public void setTtyResizeHandler(TtyResizeHandler ttyResizeHandler) {
      }

      @Override
      public void close() {
        handler.close();
      }
    };
  }
}
