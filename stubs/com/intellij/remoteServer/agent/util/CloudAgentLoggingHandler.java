// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.remoteServer.agent.util;

import com.intellij.remoteServer.agent.util.log.LogListener;
import com.intellij.remoteServer.agent.util.log.TerminalListener;

import java.io.InputStream;
import java.io.OutputStream;

public interface CloudAgentLoggingHandler {
  String getProjectHash();

  void println(String message);

  LogListener getOrCreateLogListener(String pipeName);

  boolean isTtySupported();

  TerminalListener createTerminal(String pipeName, OutputStream stdin, InputStream stdout, InputStream stderr);
}
