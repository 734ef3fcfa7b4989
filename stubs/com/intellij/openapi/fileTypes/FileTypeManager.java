// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi.fileTypes;

import com.intellij.host.PluginDescriptor;

import java.nio.file.FileSystems;
import java.nio.file.Path;

/** The file types of the plug-in's descriptor ("fileType": fileNames, patterns and extensions, ';' between them). */
public class FileTypeManager {
  private static final FileTypeManager INSTANCE = new FileTypeManager();

  public static FileTypeManager getInstance() {
    return INSTANCE;
  }

  /** The type a file of that name has; null when no registered type takes it (the host knows only YAML besides). */
  public FileType getFileTypeByFileName(String fileName) {
    for (PluginDescriptor.Extension extension : PluginDescriptor.getInstance().getExtensions("com.intellij.fileType")) {
      boolean matches = false;
      for (String name : split(extension.attributes.get("fileNames"))) matches |= name.equals(fileName);
      for (String extensionName : split(extension.attributes.get("extensions"))) matches |= fileName.endsWith("." + extensionName);
      for (String pattern : split(extension.attributes.get("patterns"))) {
        matches |= FileSystems.getDefault().getPathMatcher("glob:" + pattern).matches(Path.of(fileName));
      }
      if (matches) {
        try {
          return (FileType)Class.forName(extension.attributes.get("implementationClass")).getField(extension.attributes.get("fieldName")).get(null);
        }
        catch (ReflectiveOperationException e) {
          throw new IllegalStateException(e);
        }
      }
    }
    // the IDE's own YAML support
    return org.jetbrains.yaml.YAMLFileType.YML.takes(fileName) ? org.jetbrains.yaml.YAMLFileType.YML : null;
  }

  private static String[] split(String list) {
    return list == null || list.isEmpty() ? new String[0] : list.split(";");
  }
}
