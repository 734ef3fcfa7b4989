// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.util.indexing;

import com.intellij.util.io.KeyDescriptor;

/** An index the plug-in adds (extension fileBasedIndex): what it maps a file's content to. */
public abstract class FileBasedIndexExtension<K, V> {
  public abstract ID<K, V> getName();

  public abstract DataIndexer<K, V, FileContent> getIndexer();

  public abstract KeyDescriptor<K> getKeyDescriptor();

  public abstract FileBasedIndex.InputFilter getInputFilter();

  public abstract boolean dependsOnFileContent();

  public abstract int getVersion();
}
