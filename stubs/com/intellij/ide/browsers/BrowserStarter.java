// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.ide.browsers;

import com.intellij.execution.configurations.RunConfiguration;

import java.util.function.BooleanSupplier;

/** The host has no browser: it prints the address it would open. */
public class BrowserStarter {
  private final StartBrowserSettings mySettings;
  private final BooleanSupplier myOutdated;

  public BrowserStarter(RunConfiguration configuration, StartBrowserSettings settings, BooleanSupplier outdated) {
    mySettings = settings;
    myOutdated = outdated;
  }

  public void start() {
    if (mySettings.isSelected() && mySettings.getUrl() != null && !myOutdated.getAsBoolean()) {
      System.out.println("[browser] " + mySettings.getUrl());
    }
  }
}
