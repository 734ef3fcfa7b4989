package com.intellij.docker.composeFile;

import com.intellij.docker.composeFile.model.v2.ComposeMetaTypeProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.util.ProcessingContext;

import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.yaml.meta.impl.YamlMetaTypeProvider;
import org.jetbrains.yaml.meta.model.Field;
import org.jetbrains.yaml.psi.YAMLKeyValue;

public class ComposeFileKeyReferenceProvider extends PsiReferenceProvider {

  private final YamlMetaTypeProvider myMetaTypeProvider = ComposeMetaTypeProvider.getInstance();

  // Examples:
  // A. key for mapping value "image" inside a "service" mapping value
  // B. key for mapping value "service1" inside a "services" mapping value

  // # yaml
  // service1:               <-- B
  //  image: app-image:tag   <-- A
  @Override
  public @NotNull PsiReference[] getReferencesByElement(@NotNull PsiElement element, @NotNull ProcessingContext context) {
    // The contributor registers this provider only for SCALAR_KEY elements whose parent is a
    // YAMLKeyValue holding them as key, so this cast cannot fail.
    YAMLKeyValue keyValue = (YAMLKeyValue)element.getParent();
    YamlMetaTypeProvider.MetaTypeProxy meta = myMetaTypeProvider.getKeyValueMetaType(keyValue);
    // A reference is made only when the key's field accepts any name, as with service names (B).
    // Fixed-name keys, or keys with no meta type, get an empty array.
    return Optional.ofNullable(meta)
      .map(YamlMetaTypeProvider.MetaTypeProxy::getField)
      .filter(Field::isAnyNameAllowed)
      .map(it -> it.getReferenceFromKey(keyValue))
      .<PsiReference[]>map(it -> new PsiReference[]{it})
      .orElse(PsiReference.EMPTY_ARRAY);
  }
}
