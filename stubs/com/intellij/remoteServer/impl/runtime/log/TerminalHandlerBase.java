// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.remoteServer.impl.runtime.log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/** A terminal of a deployment: what the process writes is copied to the console, its input is kept for the user's answers. */
public class TerminalHandlerBase extends LoggingHandlerImpl {
  private final InputStream[] myOutputs;
  private final OutputStream myInput;

  public TerminalHandlerBase(String presentableName, OutputStream input, InputStream... outputs) {
    super(presentableName);
    myInput = input;
    myOutputs = outputs;
    for (InputStream output : outputs) {
      if (output == null) continue;
      Thread pump = new Thread(() -> {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(output, StandardCharsets.UTF_8))) {
          for (String line; (line = reader.readLine()) != null; ) {
            print(line + "\n");
          }
        }
        catch (IOException ignored) {
        }
      }, "terminal " + presentableName);
      pump.setDaemon(true);
      pump.start();
    }
  }

  @Override
  public void close() {
    super.close();
    try {
      if (myInput != null) myInput.close();
      for (InputStream output : myOutputs) if (output != null) output.close();
    }
    catch (IOException ignored) {
    }
  }
}
