// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi.startup;

import com.intellij.openapi.project.Project;

/** Run once a project is open ("postStartupActivity" in the plug-in's descriptor). */
public interface StartupActivity {
  void runActivity(Project project);
}
