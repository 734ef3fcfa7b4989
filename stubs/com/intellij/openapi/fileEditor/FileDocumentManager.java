// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The host's documents, one a file; the host edits none, so none is unsaved. */
public class FileDocumentManager {
  private static final FileDocumentManager INSTANCE = new FileDocumentManager();
  private final Map<String, Document> myDocuments = new ConcurrentHashMap<>();

  public static FileDocumentManager getInstance() {
    return INSTANCE;
  }

  public Document getDocument(VirtualFile file) {
    return myDocuments.computeIfAbsent(file.getPath(), path -> new Document());
  }

  public boolean isDocumentUnsaved(Document document) {
    return false;
  }

  public void saveDocument(Document document) {
  }
}
