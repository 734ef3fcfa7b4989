/*
 * Gives references for scalar values in compose files. The value of a key-value pair goes to that
 * pair's meta type from ComposeMetaTypeProvider. A list item under a service, itself under a
 * top-level services key, gets one NameReference, whose resolver is chosen by the list's key. That
 * reference covers only the name, resolves through the resolver against the containing file and
 * offers the resolver's lookups as completion variants.
 */
package com.intellij.docker.composeFile;

import com.intellij.docker.composeFile.model.v2.ComposeMetaTypeProvider;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceBase;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.yaml.meta.impl.YamlMetaTypeProvider;
import org.jetbrains.yaml.psi.YAMLDocument;
import org.jetbrains.yaml.psi.YAMLKeyValue;
import org.jetbrains.yaml.psi.YAMLScalar;

/**
 * References of plain values in compose files: a service's "depends_on", "networks" and named "volumes" items name
 * the top-level declarations; a pair's value gets the references of its meta type (an image's page).
 */
public class ComposeFileValueReferenceProvider extends PsiReferenceProvider {

  @Override
  public @NotNull PsiReference[] getReferencesByElement(@NotNull PsiElement element, @NotNull ProcessingContext context) {
    // Precondition: the element must be a YAMLScalar, or this cast throws.
    YAMLScalar scalar = (YAMLScalar)element;
    if (element.getParent() instanceof YAMLKeyValue) {
      YamlMetaTypeProvider.MetaTypeProxy meta = ComposeMetaTypeProvider.getInstance().getKeyValueMetaType((YAMLKeyValue)element.getParent());
      // With no meta type known for the pair, the value has no references.
      return meta == null ? PsiReference.EMPTY_ARRAY : meta.getMetaType().getReferencesFromValue(scalar);
    }
    // an item of a list under a service: services -> name -> key -> [item]
    YAMLKeyValue list = PsiTreeUtil.getParentOfType(element, YAMLKeyValue.class);
    YAMLKeyValue service = PsiTreeUtil.getParentOfType(list, YAMLKeyValue.class);
    YAMLKeyValue services = PsiTreeUtil.getParentOfType(service, YAMLKeyValue.class);
    // The chain must end at a key named services directly in the document's top mapping: its
    // parent is the mapping and the mapping's parent is the document, so a services key nested
    // anywhere else is ignored.
    if (services == null || !"services".equals(services.getKeyText()) || !(services.getParent().getParent() instanceof YAMLDocument)) {
      return PsiReference.EMPTY_ARRAY;
    }
    // Only depends_on, networks and volumes lists get references; any other key gives an empty
    // array.
    ComposeFileReferenceResolver resolver = resolverFor(list.getKeyText());
    if (resolver == null) return PsiReference.EMPTY_ARRAY;
    String name = scalar.getTextValue();
    if (resolver == ComposeFileReferenceResolver.VOLUMES) {
      // "name:/path[:mode]" names a volume; a host path (./data:/path) or a bare container path does not
      int colon = name.indexOf(':');
      // colon <= 0 rejects both a value with no colon and one that starts with a colon. For
      // example, ./data:/var/lib is a host path and gets nothing, while data:/var/lib keeps the
      // name data.
      if (colon <= 0 || name.startsWith(".") || name.startsWith("/") || name.startsWith("~")) return PsiReference.EMPTY_ARRAY;
      name = name.substring(0, colon);
    }
    // The range is relative to the scalar element, so data:/var/lib gives a range from 0 to 4
    // covering data.
    return new PsiReference[]{new NameReference(scalar, new TextRange(0, name.length()), resolver)};
  }

  private static @Nullable ComposeFileReferenceResolver resolverFor(@NotNull String key) {
    switch (key) {
      case "depends_on":
        return ComposeFileReferenceResolver.SERVICES;
      case "networks":
        return ComposeFileReferenceResolver.NETWORKS;
      case "volumes":
        return ComposeFileReferenceResolver.VOLUMES;
      default:
        return null;
    }
  }

  private static class NameReference extends PsiReferenceBase<PsiElement> {
    private final ComposeFileReferenceResolver myResolver;

    NameReference(@NotNull PsiElement element, @NotNull TextRange range, @NotNull ComposeFileReferenceResolver resolver) {
      super(element, range);
      myResolver = resolver;
    }

    @Override
    public @Nullable PsiElement resolve() {
      // Resolves by the text inside the range, so a volume reference looks up only the name before
      // the colon; if nothing matches, the result is null.
      return myResolver.resolveByName(getElement().getContainingFile(), getValue()).orElse(null);
    }

    @Override
    public Object @NotNull [] getVariants() {
      // Completion offers the resolver's lookups for this element, whatever the key.
      return myResolver.createValueLookups(getElement()).toArray();
    }
  }
}
