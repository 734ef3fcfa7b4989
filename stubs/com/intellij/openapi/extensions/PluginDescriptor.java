// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi.extensions;

/** The plug-in an extension comes from. */
public interface PluginDescriptor {
}
