package com.intellij.docker.exec;

import java.util.ArrayList;
import java.util.List;

/**
 * The stored state of {@link ExecCommandManager}: every remembered command, each with its image id.
 */
public class ExecCommandManagerState {
  public List<ExecCommand> myCommands = new ArrayList<>();
}
