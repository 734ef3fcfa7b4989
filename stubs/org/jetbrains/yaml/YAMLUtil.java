// Stand-in of the host IDE's API (not the IDE itself).
package org.jetbrains.yaml;

import com.intellij.util.indexing.FileBasedIndex;

public class YAMLUtil {
  public static final FileBasedIndex.InputFilter YAML_INPUT_FILTER = file -> YAMLFileType.YML.takes(file.getName());
}
