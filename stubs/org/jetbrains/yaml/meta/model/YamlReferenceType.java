// Stand-in of the host IDE's API (not the IDE itself).
package org.jetbrains.yaml.meta.model;

/** A scalar type whose values name something. */
public class YamlReferenceType extends YamlMetaType {
  public YamlReferenceType(String typeName) {
    super(typeName);
  }
}
