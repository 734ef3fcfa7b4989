// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.remote;

/** Plain remote credentials (host, user, ...): Docker types produce none. */
public interface RemoteCredentials {
}
