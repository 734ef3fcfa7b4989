/*
 * Holds shared helpers for compose parsing: a lazily built, process-wide parser chain for UI code,
 * a reader of the major number in a compose version string, and a step that writes unsaved editor
 * documents of given compose files to disk. The chain puts the caching layer outside the
 * tool-based parser, which in turn feeds the tool's output to the YAML deserializer, so a cache
 * hit skips running the tool at all.
 */
package com.intellij.docker.compose.configuration.beans.parse;

import com.intellij.docker.compose.configuration.beans.DockerComposeConfigurationParser;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DockerComposeConfigurationParserUtil {
  public static final String VERSION_3 = "3";

  /**
   * The whole string must match: "3" and "3.8" give major "3", while "3.8.1" or "v3" do not match
   * because only one dotted part is allowed.
   */
  static final Pattern VERSION_PATTERN = Pattern.compile("(?<major>\\d+)(\\.\\d+)?");

  private static DockerComposeConfigurationParser ourInstance;

  private static final Object ourInstanceCreationMonitor = new Object();

  /**
   * Creation happens under the lock, so concurrent first callers all receive the same caching
   * instance and share its cache.
   */
  public static DockerComposeConfigurationParser defaultParserForUi() {
    synchronized (ourInstanceCreationMonitor) {
      if (ourInstance == null) {
        ourInstance = new CachingDockerComposeConfigurationParser(
          new ToolBasedDockerComposeConfigurationParser(
            PureDockerComposeConfigurationParser.getInstance()));
      }
      return ourInstance;
    }
  }

  @Nullable
  public static String getMajorVersion(@NotNull String version) {
    Matcher matcher = VERSION_PATTERN.matcher(version);
    // Returns null instead of throwing when the text does not fit the pattern, so callers must
    // handle a missing major version.
    return matcher.matches() ? matcher.group("major") : null;
  }

  public static void saveDockerComposeFiles(final @NotNull List<String> dockerComposeFilePaths) {
    // Blocks the calling thread until the work has run on the event dispatch thread, so documents
    // are saved before the caller goes on.
    ApplicationManager.getApplication().invokeAndWait(() -> {
      FileDocumentManager documentManager = FileDocumentManager.getInstance();
      // Looking up files and documents happens under a read action; paths not found in the file
      // system or without a loaded document are skipped.
      List<Document> documents = ReadAction.compute(() -> {
        List<Document> result = new ArrayList<>();
        LocalFileSystem localFileSystem = LocalFileSystem.getInstance();
        for (String path : dockerComposeFilePaths) {
          VirtualFile virtualFile = localFileSystem.findFileByPath(path);
          if (virtualFile != null) {
            Document document = documentManager.getDocument(virtualFile);
            if (document != null) {
              result.add(document);
            }
          }
        }
        return result;
      });
      // No write action is started when none of the paths has an open document.
      if (!documents.isEmpty()) {
        WriteAction.runAndWait(() -> {
          for (Document document : documents) {
            // Only documents with unsaved changes are written; the others are left untouched.
            if (documentManager.isDocumentUnsaved(document)) {
              documentManager.saveDocument(document);
            }
          }
        });
      }
    });
  }
}
