// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.execution.process;

/** What a process wrote to its output and error streams, and its exit code. */
public class ProcessOutput {
  private final StringBuilder myStdout = new StringBuilder();
  private final StringBuilder myStderr = new StringBuilder();
  private int myExitCode;

  public void appendStdout(String text) {
    myStdout.append(text);
  }

  public void appendStderr(String text) {
    myStderr.append(text);
  }

  public String getStdout() {
    return myStdout.toString();
  }

  public String getStderr() {
    return myStderr.toString();
  }

  public void setExitCode(int exitCode) {
    myExitCode = exitCode;
  }

  public int getExitCode() {
    return myExitCode;
  }

  /** True when the process exited with 0; else the failure is logged. */
  public boolean checkSuccess(com.intellij.openapi.diagnostic.Logger logger) {
    if (myExitCode == 0) return true;
    logger.info("Process failed with exit code " + myExitCode + ": " + myStderr);
    return false;
  }
}
