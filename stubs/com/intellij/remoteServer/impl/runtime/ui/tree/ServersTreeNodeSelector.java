// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.remoteServer.impl.runtime.ui.tree;

import com.intellij.remoteServer.runtime.ServerConnection;

public interface ServersTreeNodeSelector {
  void select(ServerConnection<?> connection);

  void select(ServerConnection<?> connection, String deploymentName);

  void select(ServerConnection<?> connection, String deploymentName, String logName);
}
