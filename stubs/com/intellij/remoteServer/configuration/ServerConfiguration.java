// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.remoteServer.configuration;

public abstract class ServerConfiguration {
}
