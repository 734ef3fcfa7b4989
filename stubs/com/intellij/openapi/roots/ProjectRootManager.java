// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi.roots;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.vfs.VirtualFile;

/** The host's project has no SDK; its one content root is the directory it opened. */
public class ProjectRootManager {
  private final Project myProject;

  private ProjectRootManager(Project project) {
    myProject = project;
  }

  public static ProjectRootManager getInstance(Project project) {
    return new ProjectRootManager(project);
  }

  public Sdk getProjectSdk() {
    return null;
  }

  public VirtualFile[] getContentRoots() {
    VirtualFile baseDir = myProject.getBaseDir();
    return baseDir == null ? new VirtualFile[0] : new VirtualFile[]{baseDir};
  }
}
