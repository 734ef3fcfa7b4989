// Stand-in of the host IDE's API (not the IDE itself).
package org.jetbrains.yaml.meta.impl;

import com.intellij.openapi.util.ModificationTracker;
import com.intellij.psi.PsiElement;

import java.util.ArrayDeque;
import java.util.Deque;

import org.jetbrains.yaml.meta.model.Field;
import org.jetbrains.yaml.meta.model.ModelAccess;
import org.jetbrains.yaml.meta.model.YamlMetaClass;
import org.jetbrains.yaml.meta.model.YamlMetaType;
import org.jetbrains.yaml.psi.YAMLDocument;
import org.jetbrains.yaml.psi.YAMLKeyValue;

/** Finds a pair's field by the path of keys from its document's root. */
public class YamlMetaTypeProvider {
  private final ModelAccess myMetaModel;

  /** The host finds the fields afresh each time, so the model's tracker is not needed. */
  public YamlMetaTypeProvider(ModelAccess metaModel, ModificationTracker modificationTracker) {
    myMetaModel = metaModel;
  }

  /** Null for a key the model does not know, or one below a sequence. */
  public MetaTypeProxy getKeyValueMetaType(YAMLKeyValue keyValue) {
    Deque<String> path = new ArrayDeque<>();
    PsiElement element = keyValue;
    while (!(element instanceof YAMLDocument)) {
      if (element == null) return null;
      if (element instanceof YAMLKeyValue) path.push(((YAMLKeyValue)element).getKeyText());
      else if (!(element instanceof org.jetbrains.yaml.psi.YAMLMapping)) return null;
      element = element.getParent();
    }
    Field field = myMetaModel.getRoot((YAMLDocument)element);
    for (String key : path) {
      if (!(field.getType() instanceof YamlMetaClass)) return null;
      field = ((YamlMetaClass)field.getType()).findFeatureByName(key);
      if (field == null) return null;
    }
    return new MetaTypeProxy(field);
  }

  public static class MetaTypeProxy {
    private final Field myField;

    MetaTypeProxy(Field field) {
      myField = field;
    }

    public Field getField() {
      return myField;
    }

    public YamlMetaType getMetaType() {
      return myField.getType();
    }
  }
}
