// Stand-in of the host IDE's API (not the IDE itself).
// The plug-in's indexes over the project's files: a file's entries are made from its content when they are asked
// for, and made again once the file has changed on disk.
package com.intellij.util.indexing;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.search.GlobalSearchScope;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileBasedIndex {
  private static final FileBasedIndex INSTANCE = new FileBasedIndex();
  private static final ExtensionPointName<FileBasedIndexExtension<?, ?>> EXTENSIONS = ExtensionPointName.create("com.intellij.fileBasedIndex");
  private final Map<List<Object>, Map<?, ?>> myEntries = new ConcurrentHashMap<>();

  public static FileBasedIndex getInstance() {
    return INSTANCE;
  }

  public interface InputFilter {
    boolean acceptInput(VirtualFile file);
  }

  @FunctionalInterface
  public interface ValueProcessor<V> {
    /** False stops the processing. */
    boolean process(VirtualFile file, V value);
  }

  /** Gives the processor the file's value of the key, if the file has the key; false when the processor stopped. */
  @SuppressWarnings("unchecked")
  public <K, V> boolean processValues(ID<K, V> indexId, K dataKey, VirtualFile inFile, ValueProcessor<? super V> processor,
                                      GlobalSearchScope filter) {
    Map<K, V> entries = (Map<K, V>)entries(indexId, inFile, filter);
    return !entries.containsKey(dataKey) || processor.process(inFile, entries.get(dataKey));
  }

  @SuppressWarnings("unchecked")
  private <K, V> Map<K, V> entries(ID<K, V> indexId, VirtualFile file, GlobalSearchScope scope) {
    for (FileBasedIndexExtension<?, ?> extension : EXTENSIONS.getExtensionList()) {
      if (extension.getName() != indexId) continue;
      if (!extension.getInputFilter().acceptInput(file)) return Collections.emptyMap();
      List<Object> key = List.of(indexId, file.getPath(), new File(file.getPath()).lastModified());
      return (Map<K, V>)myEntries.computeIfAbsent(key, k -> {
        PsiFile psiFile = PsiManager.getInstance(scope.getProject()).findFile(file);
        return ((FileBasedIndexExtension<K, V>)extension).getIndexer().map(new FileContent(file, psiFile));
      });
    }
    throw new IllegalArgumentException("No index " + indexId.getName());
  }
}
