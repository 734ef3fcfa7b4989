// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi.vfs;

public enum VFileProperty {
  HIDDEN, SPECIAL, SYMLINK
}
