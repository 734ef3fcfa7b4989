/*
 * Looks up declarations by name inside one top-level mapping of a compose document, such as
 * "services", "networks" or "volumes", and builds completion items from their keys. Each resolver
 * holds only the top-level key it searches. listAllCandidates collects that mapping's entries, and
 * both name resolution and lookup creation filter that list. Only the first document of a YAML
 * file is searched, and a missing or non-mapping section yields no candidates.
 */
package com.intellij.docker.composeFile;

import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.yaml.psi.YAMLDocument;
import org.jetbrains.yaml.psi.YAMLFile;
import org.jetbrains.yaml.psi.YAMLKeyValue;
import org.jetbrains.yaml.psi.YAMLMapping;

public class ComposeFileReferenceResolver {

  public static final ComposeFileReferenceResolver SERVICES = new ComposeFileReferenceResolver("services");
  public static final ComposeFileReferenceResolver NETWORKS = new ComposeFileReferenceResolver("networks");
  public static final ComposeFileReferenceResolver VOLUMES = new ComposeFileReferenceResolver("volumes");

  private final String myDeclarationsMappingName;

  /**
   * Builds a new array on each call, so callers can change it without touching the shared
   * constants.
   */
  public static ComposeFileReferenceResolver[] allReferenceResolvers() {
    return new ComposeFileReferenceResolver[]{SERVICES, NETWORKS, VOLUMES};
  }

  public ComposeFileReferenceResolver(@NotNull String declarationsMappingName) {
    myDeclarationsMappingName = declarationsMappingName;
  }

  String getDeclarationsMappingName() {
    return myDeclarationsMappingName;
  }

  /**
   * Yields empty when the file is null, is not a YAMLFile, or has no documents; later documents in
   * a multi-document file are ignored.
   */
  public @NotNull Optional<YAMLKeyValue> resolveByName(@Nullable PsiFile psiFile, @NotNull String lookupName) {
    return Optional.ofNullable(psiFile)
      .map(file -> ObjectUtils.tryCast(file, YAMLFile.class))
      .map(file -> ContainerUtil.getFirstItem(file.getDocuments()))
      .flatMap(doc -> resolveByName(doc, lookupName));
  }

  /**
   * Keys are trimmed before comparison, so a key text of "web " matches "web". When keys are
   * duplicated, findAny may return any of them.
   */
  public @NotNull Optional<YAMLKeyValue> resolveByName(@Nullable YAMLDocument document, @NotNull String lookupName) {
    return listAllCandidates(document).stream()
      .filter((kv) -> lookupName.equals(kv.getKeyText().trim()))
      .findAny();
  }

  /**
   * For the "services" resolver, a document whose top level is {services: {web: ..., db: ...}}
   * yields the pairs for web and db. A null document, a non-mapping top level, or a scalar or
   * sequence under "services" yields an empty list.
   */
  public @NotNull Collection<YAMLKeyValue> listAllCandidates(@Nullable YAMLDocument document) {
    Optional<YAMLMapping> declarationsContainer = findTopLevelMappingByName(document, myDeclarationsMappingName);
    return declarationsContainer
      .map(YAMLMapping::getKeyValues)
      .orElse(Collections.emptyList());
  }

  /**
   * Searches the document enclosing the context and leaves out any declaration that contains the
   * context, so completing inside a service's own block does not offer that service.
   */
  public @NotNull List<LookupElementBuilder> createValueLookups(@NotNull PsiElement context) {
    return createValueLookups(PsiTreeUtil.getParentOfType(context, YAMLDocument.class), SKIP_ANCESTOR(context));
  }

  /**
   * Entries for which createValueLookup returns null are dropped, so an override returning null
   * omits that candidate.
   */
  public @NotNull List<LookupElementBuilder> createValueLookups(@Nullable YAMLDocument document, @NotNull Predicate<? super YAMLKeyValue> filter) {
    return listAllCandidates(document).stream()
      .filter(filter)
      .map(this::createValueLookup)
      .filter(Objects::nonNull)
      .collect(Collectors.toList());
  }

  /**
   * Strict ancestry: a pair is rejected only when the context lies inside it, not when the context
   * is the pair itself.
   */
  public static Predicate<YAMLKeyValue> SKIP_ANCESTOR(@NotNull PsiElement context) {
    return kv -> !PsiTreeUtil.isAncestor(kv, context, true);
  }

  /**
   * Uses the trimmed key text as the lookup string, matching how resolveByName compares names.
   */
  protected @Nullable LookupElementBuilder createValueLookup(@NotNull YAMLKeyValue keyValue) {
    return LookupElementBuilder.create(keyValue.getKeyText().trim());
  }

  /**
   * Each step turns a mismatch into empty, so a missing key, a null value or a non-mapping at
   * either level gives an empty result instead of an exception.
   */
  private static @NotNull Optional<YAMLMapping> findTopLevelMappingByName(@Nullable YAMLDocument document, @NotNull String nodeName) {
    return Optional.ofNullable(document)
      .map(YAMLDocument::getTopLevelValue)
      .filter(YAMLMapping.class::isInstance)
      .map(YAMLMapping.class::cast)
      .map(map -> map.getKeyValueByKey(nodeName))
      .map(YAMLKeyValue::getValue)
      .filter(YAMLMapping.class::isInstance)
      .map(YAMLMapping.class::cast);
  }

}
