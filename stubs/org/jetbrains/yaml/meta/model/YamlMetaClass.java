// Stand-in of the host IDE's API (not the IDE itself).
package org.jetbrains.yaml.meta.model;

import java.util.ArrayList;
import java.util.List;

/** A mapping type: its features are the fields of its keys. */
public class YamlMetaClass extends YamlMetaType {
  private final List<Field> myFeatures = new ArrayList<>();

  public YamlMetaClass(String typeName) {
    super(typeName);
  }

  public List<Field> getFeatures() {
    return myFeatures;
  }

  /** The field of the key: the one of that name, else one that takes any name. */
  public Field findFeatureByName(String name) {
    Field anyName = null;
    for (Field feature : myFeatures) {
      if (feature.getName().equals(name)) return feature;
      if (feature.isAnyNameAllowed() && anyName == null) anyName = feature;
    }
    return anyName;
  }

  protected Field addFeature(Field field) {
    myFeatures.add(field);
    return field;
  }

  protected Field addStringFeature(String name) {
    return addFeature(new Field(name, YamlStringType.INSTANCE));
  }

  /** A field named as the class. */
  protected Field addObjectFeature(YamlMetaClass metaClass) {
    return addFeature(new Field(metaClass.getTypeName(), metaClass));
  }
}
