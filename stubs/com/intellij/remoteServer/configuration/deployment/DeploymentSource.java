// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.remoteServer.configuration.deployment;

import javax.swing.Icon;
import java.io.File;

public interface DeploymentSource {
  String getPresentableName();

  DeploymentSourceType<?> getType();

  File getFile();

  String getFilePath();

  Icon getIcon();

  boolean isValid();

  boolean isArchive();
}
