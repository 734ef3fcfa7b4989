// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi.project;

import com.intellij.host.ProjectImpl;

public class ProjectManager {
  private static final ProjectManager INSTANCE = new ProjectManager();

  public static ProjectManager getInstance() {
    return INSTANCE;
  }

  public Project[] getOpenProjects() {
    return ProjectImpl.getOpenProjects();
  }
}
