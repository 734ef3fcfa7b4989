// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.util.io;

/** How an index stores its keys. */
public interface KeyDescriptor<T> {
}
