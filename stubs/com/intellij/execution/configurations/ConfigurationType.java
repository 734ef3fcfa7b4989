// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.execution.configurations;

import com.intellij.openapi.extensions.ExtensionPointName;

public interface ConfigurationType {
  /** The run configuration types registered by plug-ins. */
  ExtensionPointName<ConfigurationType> CONFIGURATION_TYPE_EP = ExtensionPointName.create("com.intellij.configurationType");

  String getDisplayName();

  ConfigurationFactory[] getConfigurationFactories();
}
