// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.remoteServer.impl.runtime.log;

import com.intellij.openapi.project.Project;

import java.io.InputStream;
import java.io.OutputStream;

/** Makes terminals: each shows what it reads from the process' output, its cursor moves and line clearings left out. */
public class CloudTerminalProvider {
  private static final CloudTerminalProvider INSTANCE = new CloudTerminalProvider();

  public static CloudTerminalProvider getInstance() {
    return INSTANCE;
  }

  public TerminalHandlerBase createTerminal(String presentableName, Project project, InputStream terminalOutput,
                                            OutputStream terminalInput, boolean deferSessionUntilFirstShown) {
    return new TerminalHandlerBase(presentableName, terminalInput, terminalOutput) {
      @Override
      public void print(String text) {
        String shown = text.replaceAll("\u001b\\[[?0-9;]*[A-Za-z]", "");
        if (shown.isBlank() && !shown.equals(text)) return;
        super.print(shown);
      }
    };
  }
}
