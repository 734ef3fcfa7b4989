// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi.options;

import javax.swing.JComponent;

public interface Configurable {
  /** A screen that needs no scroll pane around it. */
  interface NoScroll {
  }

  String getDisplayName();

  default String getHelpTopic() {
    return null;
  }

  JComponent createComponent();

  boolean isModified();

  void apply() throws ConfigurationException;

  default void reset() {
  }

  default JComponent getPreferredFocusedComponent() {
    return null;
  }

  default void disposeUIResources() {
  }
}
