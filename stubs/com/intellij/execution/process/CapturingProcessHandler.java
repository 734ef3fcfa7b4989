// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.execution.process;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.concurrent.CompletableFuture;

/** Runs a process to its end and keeps what it wrote; the command line only names it. */
public class CapturingProcessHandler {
  private final Process myProcess;
  private final Charset myCharset;

  public CapturingProcessHandler(Process process, Charset charset, String commandLine) {
    myProcess = process;
    myCharset = charset;
  }

  public ProcessOutput runProcess() {
    ProcessOutput output = new ProcessOutput();
    CompletableFuture<String> stderr = CompletableFuture.supplyAsync(() -> read(myProcess.getErrorStream()));
    output.appendStdout(read(myProcess.getInputStream()));
    output.appendStderr(stderr.join());
    try {
      output.setExitCode(myProcess.waitFor());
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    return output;
  }

  private String read(InputStream stream) {
    try {
      return new String(stream.readAllBytes(), myCharset);
    }
    catch (IOException e) {
      return "";
    }
  }
}
