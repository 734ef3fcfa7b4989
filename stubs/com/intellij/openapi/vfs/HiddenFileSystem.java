// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi.vfs;

/** Marks a file system whose files the IDE shows in no view of its own. */
public interface HiddenFileSystem {
}
