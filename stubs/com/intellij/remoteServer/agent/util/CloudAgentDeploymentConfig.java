// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.remoteServer.agent.util;

import java.io.File;

public interface CloudAgentDeploymentConfig {
  File getFile();
}
