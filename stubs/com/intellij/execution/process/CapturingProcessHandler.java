// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.execution.process;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** Runs a process to its end and keeps what it wrote; the command line only names it. */
public class CapturingProcessHandler {
  private final Process myProcess;
  private final Charset myCharset;

  public CapturingProcessHandler(Process process, Charset charset, String commandLine) {
    myProcess = process;
    myCharset = charset;
  }

  public CapturingProcessHandler(GeneralCommandLine commandLine) throws ExecutionException {
    this(commandLine.createProcess(), StandardCharsets.UTF_8, commandLine.getPreparedCommandLine());
  }

  /** Waits at most the milliseconds given; a process still running then is killed and reads as failed (exit code -1). */
  public ProcessOutput runProcess(int timeoutMillis, boolean destroyOnTimeout) {
    ProcessOutput output = new ProcessOutput();
    CompletableFuture<String> stdout = CompletableFuture.supplyAsync(() -> read(myProcess.getInputStream()));
    CompletableFuture<String> stderr = CompletableFuture.supplyAsync(() -> read(myProcess.getErrorStream()));
    try {
      if (!myProcess.waitFor(timeoutMillis, TimeUnit.MILLISECONDS)) {
        if (destroyOnTimeout) myProcess.destroyForcibly();
        output.setExitCode(-1);
        return output;
      }
      output.setExitCode(myProcess.exitValue());
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    output.appendStdout(stdout.join());
    output.appendStderr(stderr.join());
    return output;
  }

  /** Runs to the end, unless the indicator is cancelled first: then the process is killed and reads as failed. */
  public ProcessOutput runProcessWithProgressIndicator(com.intellij.openapi.progress.ProgressIndicator indicator) {
    while (myProcess.isAlive() && !indicator.isCanceled()) {
      try {
        myProcess.waitFor(100, TimeUnit.MILLISECONDS);
      }
      catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        break;
      }
    }
    return runProcess(indicator.isCanceled() ? 0 : Integer.MAX_VALUE, true);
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
