// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.execution.configurations;

import com.intellij.execution.ExecutionException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A program with its parameters and working folder, started for real. */
public class GeneralCommandLine {
  private final List<String> myCommand = new ArrayList<>();
  private String myWorkDirectory;
  private boolean myRedirectErrorStream;

  public GeneralCommandLine(String... command) {
    myCommand.addAll(Arrays.asList(command));
  }

  /** The program: the first word of the command. */
  public GeneralCommandLine withExePath(String exePath) {
    // The program here is just the command's first word, so a parameter added before it is
    // overwritten; the IDE's class keeps the program apart from its parameters.
    if (myCommand.isEmpty()) myCommand.add(exePath);
    else myCommand.set(0, exePath);
    return this;
  }

  public GeneralCommandLine withParameters(String... parameters) {
    addParameters(parameters);
    return this;
  }

  public void setWorkDirectory(String path) {
    myWorkDirectory = path;
  }

  public void addParameter(String parameter) {
    myCommand.add(parameter);
  }

  public void addParameters(String... parameters) {
    myCommand.addAll(Arrays.asList(parameters));
  }

  public void setRedirectErrorStream(boolean redirectErrorStream) {
    myRedirectErrorStream = redirectErrorStream;
  }

  public String getPreparedCommandLine() {
    return String.join(" ", myCommand);
  }

  public Process createProcess() throws ExecutionException {
    ProcessBuilder builder = new ProcessBuilder(myCommand).redirectErrorStream(myRedirectErrorStream);
    if (myWorkDirectory != null) builder.directory(new File(myWorkDirectory));
    try {
      return builder.start();
    }
    catch (IOException e) {
      throw new ExecutionException(e);
    }
  }
}
