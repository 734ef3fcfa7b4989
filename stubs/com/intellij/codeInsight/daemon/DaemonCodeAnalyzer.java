// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.codeInsight.daemon;

import com.intellij.openapi.project.Project;

/**
 * The project's background analysis of open files. The host keeps no open editor: it computes a file's markers and
 * highlighting each time the file is shown, so a restart has nothing kept to drop.
 */
public class DaemonCodeAnalyzer {
  private static final DaemonCodeAnalyzer ourInstance = new DaemonCodeAnalyzer();

  public static DaemonCodeAnalyzer getInstance(Project project) {
    return ourInstance;
  }

  public void restart() {
  }
}
