// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.remoteServer.impl.runtime.log;

import com.intellij.host.Answers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A terminal of a deployment: what the process writes is copied to the console; what the user types into it is the
 * answers given to the host that no dialog took, one line each.
 */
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
    List<String> typed = new ArrayList<>();
    for (String line; (line = Answers.next()) != null; ) typed.add(line);
    if (input != null && !typed.isEmpty()) {
      Thread typist = new Thread(() -> {
        try {
          for (String line : typed) {
            input.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            input.flush();
          }
          // a pipe's reader fails once the thread that wrote into it has ended: the typist stays while the terminal is open
          while (!isClosed()) Thread.sleep(200);
        }
        catch (IOException | InterruptedException ignored) {
        }
      }, "terminal input " + presentableName);
      typist.setDaemon(true);
      typist.start();
    }
  }

  @Override
  public void close() {
    super.close();
    try {
      // the outputs are read to their end: what the process wrote last still reaches the console
      if (myInput != null) myInput.close();
    }
    catch (IOException ignored) {
    }
  }
}
