// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.remoteServer.impl.runtime.ui;

public interface RemoteServersViewContribution {
}
