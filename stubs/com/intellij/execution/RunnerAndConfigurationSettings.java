// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.execution;

import com.intellij.execution.configurations.RunConfiguration;

public interface RunnerAndConfigurationSettings {
  RunConfiguration getConfiguration();

  default String getName() {
    return getConfiguration().getName();
  }

  default void setName(String name) {
    getConfiguration().setName(name);
  }
}
