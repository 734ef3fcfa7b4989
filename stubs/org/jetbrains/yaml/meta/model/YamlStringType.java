// Stand-in of the host IDE's API (not the IDE itself).
package org.jetbrains.yaml.meta.model;

public class YamlStringType extends YamlMetaType {
  public static final YamlStringType INSTANCE = new YamlStringType();

  private YamlStringType() {
    super("yaml:string");
  }
}
