// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.util.indexing;

/** An index of keys alone. */
public abstract class ScalarIndexExtension<K> extends FileBasedIndexExtension<K, Void> {
}
