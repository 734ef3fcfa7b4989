// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.psi.search;

import com.intellij.openapi.project.Project;

/** Where to look: the host's project has its folder and no libraries, so both scopes are its folder. */
public class GlobalSearchScope {
  private final Project myProject;

  private GlobalSearchScope(Project project) {
    myProject = project;
  }

  public static GlobalSearchScope projectScope(Project project) {
    return new GlobalSearchScope(project);
  }

  public static GlobalSearchScope allScope(Project project) {
    return new GlobalSearchScope(project);
  }

  public static GlobalSearchScope fileScope(com.intellij.psi.PsiFile file) {
    return new GlobalSearchScope(file.getProject());
  }

  public Project getProject() {
    return myProject;
  }
}
