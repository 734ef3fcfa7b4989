// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.remoteServer.agent.util.log;

import com.intellij.remoteServer.agent.util.CloudAgentLogger;
import com.intellij.remoteServer.agent.util.CloudAgentLoggingHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/** Reads the pipe's stream on its own thread and hands each line to the handler's log listener. */
public abstract class LogPipe {
  private final String myDeploymentName;
  private final String myPipeName;
  private final CloudAgentLogger myLogger;
  private final CloudAgentLoggingHandler myLoggingHandler;
  private volatile boolean myClosed;
  private boolean myLogDebugEnabled;

  public LogPipe(String deploymentName, String pipeName, CloudAgentLogger logger, CloudAgentLoggingHandler loggingHandler) {
    myDeploymentName = deploymentName;
    myPipeName = pipeName;
    myLogger = logger;
    myLoggingHandler = loggingHandler;
  }

  public void open() {
    InputStream inputStream = createInputStream(myDeploymentName);
    LogListener listener = myLoggingHandler.getOrCreateLogListener(myPipeName);
    Thread thread = new Thread(() -> {
      try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
        String line;
        while (!myClosed && (line = reader.readLine()) != null) {
          listener.lineLogged(line);
        }
      }
      catch (IOException e) {
        myLogger.debugEx(e);
      }
    }, "LogPipe " + myPipeName);
    thread.setDaemon(true);
    thread.start();
  }

  public void close() {
    myClosed = true;
  }

  public boolean isClosed() {
    return myClosed;
  }

  public void setLogDebugEnabled(boolean logDebugEnabled) {
    myLogDebugEnabled = logDebugEnabled;
  }

  public boolean isLogDebugEnabled() {
    return myLogDebugEnabled;
  }

  protected void debug(String message) {
    if (myLogDebugEnabled) {
      myLogger.debug(message);
    }
  }

  protected abstract InputStream createInputStream(String deploymentName);
}
