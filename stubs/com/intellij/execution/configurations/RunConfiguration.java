// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.execution.configurations;

import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;

public interface RunConfiguration {
  String getName();

  Project getProject();

  ConfigurationType getType();

  SettingsEditor<? extends RunConfiguration> getConfigurationEditor();
}
