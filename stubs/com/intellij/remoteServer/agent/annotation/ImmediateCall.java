// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.remoteServer.agent.annotation;

public @interface ImmediateCall {
}
