// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.execution.configurations;

import com.intellij.execution.BeforeRunTask;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;

import java.util.List;

public interface RunConfiguration extends RunProfile {
  void setName(String name);

  Project getProject();

  ConfigurationType getType();

  SettingsEditor<? extends RunConfiguration> getConfigurationEditor();

  /**
   * Abstract here, unlike the IDE's empty-list and no-op defaults.
   */
  List<BeforeRunTask<?>> getBeforeRunTasks();

  void setBeforeRunTasks(List<BeforeRunTask<?>> tasks);
}
