// Stand-in of the host IDE's API (not the IDE itself).
// The YAML meta model: the type of a YAML value, with the hooks the IDE's YAML support calls for the values of that
// type (their completion, their references, their checks).
package org.jetbrains.yaml.meta.model;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiReference;

import java.util.Collections;
import java.util.List;

import org.jetbrains.yaml.psi.YAMLScalar;

public abstract class YamlMetaType {
  private final String myTypeName;

  protected YamlMetaType(String typeName) {
    myTypeName = typeName;
  }

  public String getTypeName() {
    return myTypeName;
  }

  /** What completion offers for a scalar of this type. */
  public List<? extends LookupElement> getValueLookups(YAMLScalar insertedScalar, CompletionContext completionContext) {
    return Collections.emptyList();
  }

  public PsiReference[] getReferencesFromValue(YAMLScalar valueScalar) {
    return PsiReference.EMPTY_ARRAY;
  }

  /** Registers the problems of a scalar of this type. */
  public void validateScalarValue(YAMLScalar value, ProblemsHolder holder) {
  }
}
