/*
 * Registers two reference providers for compose files. Plain scalar values that are either the
 * value of a key-value pair or a sequence item go to the value provider, and scalar keys of
 * key-value pairs go to the key provider. Both patterns also require the fromComposeFile
 * condition, so other YAML files get no references from here.
 */
package com.intellij.docker.composeFile;

import com.intellij.patterns.PatternCondition;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReferenceContributor;
import com.intellij.psi.PsiReferenceRegistrar;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.yaml.psi.YAMLKeyValue;
import org.jetbrains.yaml.psi.YAMLSequenceItem;

import static com.intellij.docker.composeFile.ComposeFileUtil.fromComposeFile;
import static com.intellij.patterns.PlatformPatterns.psiElement;
import static org.jetbrains.yaml.YAMLElementTypes.SCALAR_PLAIN_VALUE;
import static org.jetbrains.yaml.YAMLTokenTypes.SCALAR_KEY;

public class ComposeFileReferenceContributor extends PsiReferenceContributor {

  @Override
  public void registerReferenceProviders(@NotNull PsiReferenceRegistrar registrar) {
    // andOr accepts the scalar if either alternative matches; under a key-value pair it must be
    // the exact node that pair returns as its value.
    var isEligibleToValueReferenceGeneration = psiElement(SCALAR_PLAIN_VALUE).with(fromComposeFile())
      .andOr(
        psiElement().withParent(YAMLKeyValue.class).with(isValueForKeyValue()),
        psiElement().withParent(YAMLSequenceItem.class)
      );

    registrar.registerReferenceProvider(isEligibleToValueReferenceGeneration,
                                        new ComposeFileValueReferenceProvider());

    // A key token qualifies only when its parent pair reports that same token as its key.
    var isEligibleToKeyReferenceGeneration = psiElement(SCALAR_KEY).with(fromComposeFile())
      .and(psiElement().withParent(YAMLKeyValue.class).with(isKeyForKeyValue()));

    registrar.registerReferenceProvider(isEligibleToKeyReferenceGeneration,
                                        new ComposeFileKeyReferenceProvider());
  }

  private static PatternCondition<PsiElement> isValueForKeyValue() {
    return new PatternCondition<>("is-value-for-YamlKeyValue") {
      @Override
      public boolean accepts(@NotNull PsiElement psiElement, ProcessingContext context) {
        PsiElement parent = psiElement.getParent();
        // Identity comparison is deliberate: the element must be the very PSI node the pair
        // returns from getValue.
        return parent instanceof YAMLKeyValue && ((YAMLKeyValue)parent).getValue() == psiElement;
      }
    };
  }

  private static PatternCondition<PsiElement> isKeyForKeyValue() {
    return new PatternCondition<>("is-key-for-YamlKeyValue") {
      @Override
      public boolean accepts(@NotNull PsiElement psiElement, ProcessingContext context) {
        PsiElement parent = psiElement.getParent();
        // Same identity test as the value condition, applied against getKey.
        return parent instanceof YAMLKeyValue && ((YAMLKeyValue)parent).getKey() == psiElement;
      }
    };
  }
}
