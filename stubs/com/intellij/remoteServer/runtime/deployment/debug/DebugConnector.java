// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.remoteServer.runtime.deployment.debug;

public abstract class DebugConnector<D, R> {
}
