// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.execution;

import com.intellij.util.messages.Topic;

public interface RunManagerListener {
  Topic<RunManagerListener> TOPIC = new Topic<>("RunManager", RunManagerListener.class);

  default void runConfigurationAdded(RunnerAndConfigurationSettings settings) {
  }

  default void runConfigurationRemoved(RunnerAndConfigurationSettings settings) {
  }

  default void runConfigurationChanged(RunnerAndConfigurationSettings settings) {
  }
}
