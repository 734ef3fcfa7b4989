// Stand-in of the host IDE's API (not the IDE itself).
package org.jetbrains.yaml;

import com.intellij.openapi.fileTypes.LanguageFileType;

/** The IDE's own YAML type: files named *.yml and *.yaml. */
public final class YAMLFileType extends LanguageFileType {
  public static final YAMLFileType YML = new YAMLFileType();

  private YAMLFileType() {
    super(YAMLLanguage.INSTANCE);
  }

  @Override
  public String getName() {
    return "YAML";
  }

  @Override
  public String getDescription() {
    return "YAML";
  }

  @Override
  public String getDefaultExtension() {
    return "yml";
  }

  @Override
  public javax.swing.Icon getIcon() {
    return null;
  }

  public boolean takes(String fileName) {
    return fileName.endsWith(".yml") || fileName.endsWith(".yaml");
  }
}
