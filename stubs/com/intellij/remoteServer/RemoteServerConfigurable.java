// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.remoteServer;

import com.intellij.openapi.options.Configurable;

/** The settings screen of a server of some type. */
public abstract class RemoteServerConfigurable implements Configurable {
}
