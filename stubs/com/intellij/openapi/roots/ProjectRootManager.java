// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi.roots;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.Sdk;

/** The host's project has no SDK. */
public class ProjectRootManager {
  private static final ProjectRootManager INSTANCE = new ProjectRootManager();

  public static ProjectRootManager getInstance(Project project) {
    return INSTANCE;
  }

  public Sdk getProjectSdk() {
    return null;
  }
}
