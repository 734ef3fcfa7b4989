// Stand-in of the host IDE's API (not the IDE itself).
package org.jetbrains.yaml.meta.model;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceBase;

import org.jetbrains.yaml.psi.YAMLKeyValue;

/** A key of a mapping type and the type of its value. */
public class Field {
  private final String myName;
  private final YamlMetaType myType;
  private boolean myRequired;
  private boolean myAnyNameAllowed;
  private boolean myEmptyValueAllowed;
  private boolean myEditable = true;

  public Field(String name, YamlMetaType type) {
    myName = name;
    myType = type;
  }

  public String getName() {
    return myName;
  }

  public YamlMetaType getType() {
    return myType;
  }

  public Field setRequired() {
    myRequired = true;
    return this;
  }

  public boolean isRequired() {
    return myRequired;
  }

  /** The field takes keys of any name (names the user chooses). */
  public Field withAnyName() {
    myAnyNameAllowed = true;
    return this;
  }

  public boolean isAnyNameAllowed() {
    return myAnyNameAllowed;
  }

  public Field withEmptyValueAllowed(boolean allow) {
    myEmptyValueAllowed = allow;
    return this;
  }

  public boolean isEmptyValueAllowed() {
    return myEmptyValueAllowed;
  }

  public Field setNonEditable() {
    myEditable = false;
    return this;
  }

  public boolean isEditable() {
    return myEditable;
  }

  /** A key of a name the user chose declares that name: its reference is the pair itself. */
  public PsiReference getReferenceFromKey(YAMLKeyValue keyValue) {
    return new PsiReferenceBase<>(keyValue.getKey()) {
      @Override
      public PsiElement resolve() {
        return keyValue;
      }
    };
  }
}
