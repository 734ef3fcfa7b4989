// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi.extensions;

public interface ExtensionPointListener<T> {
  default void extensionAdded(T extension, PluginDescriptor pluginDescriptor) {
  }

  default void extensionRemoved(T extension, PluginDescriptor pluginDescriptor) {
  }
}
