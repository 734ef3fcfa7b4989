// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi.vfs;

/** Marks a file system whose files are not on this machine's disk. */
public interface NonPhysicalFileSystem {
}
