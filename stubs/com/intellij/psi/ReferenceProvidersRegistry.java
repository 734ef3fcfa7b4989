// Stand-in of the host IDE's API (not the IDE itself).
// The providers of the plug-in's reference contributors (extension psi.referenceContributor), asked for an element's
// references in the order they were registered.
package com.intellij.psi;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.util.Pair;
import com.intellij.patterns.ElementPattern;
import com.intellij.util.ProcessingContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ReferenceProvidersRegistry {
  private static final ExtensionPointName<PsiReferenceContributor> CONTRIBUTORS = ExtensionPointName.create("com.intellij.psi.referenceContributor");
  private static List<Pair<ElementPattern<? extends PsiElement>, PsiReferenceProvider>> ourProviders;

  private static synchronized List<Pair<ElementPattern<? extends PsiElement>, PsiReferenceProvider>> providers() {
    if (ourProviders == null) {
      List<Pair<ElementPattern<? extends PsiElement>, PsiReferenceProvider>> providers = new ArrayList<>();
      for (PsiReferenceContributor contributor : CONTRIBUTORS.getExtensionList()) {
        // Providers stay in the order their contributors registered them, unlike the IDE, whose
        // registrar also takes a priority that orders providers and which this stub cannot
        // express.
        contributor.registerReferenceProviders((pattern, provider) -> providers.add(new Pair<>(pattern, provider)));
      }
      ourProviders = Collections.unmodifiableList(providers);
    }
    return ourProviders;
  }

  public static PsiReference[] getReferences(PsiElement element) {
    List<PsiReference> result = new ArrayList<>();
    for (Pair<ElementPattern<? extends PsiElement>, PsiReferenceProvider> next : providers()) {
      ProcessingContext context = new ProcessingContext();
      if (next.first.accepts(element, context)) {
        Collections.addAll(result, next.second.getReferencesByElement(element, context));
      }
    }
    return result.toArray(PsiReference.EMPTY_ARRAY);
  }
}
