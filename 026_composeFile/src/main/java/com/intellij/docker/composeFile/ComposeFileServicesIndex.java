/*
 * Indexes YAML files as Docker Compose files by storing, per file, the names of their services as
 * index keys. A document counts only when its top-level value is a mapping with both "version" and
 * "services" keys; then a synthetic flag key is stored next to each service name.
 * isDockerComposeFile answers by checking whether that flag key is indexed for the given file.
 */
package com.intellij.docker.composeFile;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.ObjectUtils;
import com.intellij.util.indexing.DataIndexer;
import com.intellij.util.indexing.FileBasedIndex;
import com.intellij.util.indexing.FileContent;
import com.intellij.util.indexing.ID;
import com.intellij.util.indexing.ScalarIndexExtension;
import com.intellij.util.io.EnumeratorStringDescriptor;
import com.intellij.util.io.KeyDescriptor;

import gnu.trove.THashMap;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.yaml.YAMLUtil;
import org.jetbrains.yaml.psi.YAMLDocument;
import org.jetbrains.yaml.psi.YAMLFile;
import org.jetbrains.yaml.psi.YAMLKeyValue;
import org.jetbrains.yaml.psi.YAMLMapping;
import org.jetbrains.yaml.psi.YAMLValue;
import org.jetbrains.yaml.psi.YamlRecursivePsiElementVisitor;

public class ComposeFileServicesIndex extends ScalarIndexExtension<String> {
  private static final ID<String, Void> INDEX_NAME = ID.create("docker.compose.services");
  private static final String SYNTHETIC_IS_COMPOSE_FILE_FLAG = "type: docker-compose:";

  public static boolean isDockerComposeFile(@NotNull YAMLFile yamlFile) {
    // The original file is used so that PSI copies map back to their real file; files with no
    // virtual file, such as in-memory ones, are never reported as compose files.
    VirtualFile virtualFile = yamlFile.getOriginalFile().getVirtualFile();
    if (virtualFile == null) return false;
    // the processor stops at the first value, so a stopped run means the flag is present
    boolean nothingFound = FileBasedIndex.getInstance().processValues(
      INDEX_NAME,
      SYNTHETIC_IS_COMPOSE_FILE_FLAG,
      virtualFile,
      (v, value) -> false,
      GlobalSearchScope.fileScope(yamlFile));
    return !nothingFound;
  }

  @Override
  public int getVersion() {
    // Must be raised whenever doIndex output changes so that stored entries are rebuilt.
    return 1;
  }

  @NotNull
  @Override
  public ID<String, Void> getName() {
    return INDEX_NAME;
  }

  @NotNull
  @Override
  public DataIndexer<String, Void, FileContent> getIndexer() {
    return fc -> doIndex(fc);
  }

  @NotNull
  private static Map<String, Void> doIndex(FileContent fileContent) {
    // Only keys matter in this scalar index, so every value is null; repeated names collapse into
    // one entry.
    Map<String, Void> map = new THashMap<>();

    // The recursive visitor reaches every document of a multi-document file, so keys from all
    // qualifying documents merge into one map.
    fileContent.getPsiFile().accept(new YamlRecursivePsiElementVisitor() {
      @Override
      public void visitDocument(@NotNull YAMLDocument document) {
        Optional.ofNullable(document.getTopLevelValue())
          .map(ComposeFileServicesIndex::asYamlMapping)
          .ifPresent(this::visitTopMapping);
      }

      private void visitTopMapping(@NotNull YAMLMapping topMapping) {
        YAMLKeyValue version = topMapping.getKeyValueByKey("version");
        if (version == null) return; // not treated as a compose file without a version key
        YAMLKeyValue services = topMapping.getKeyValueByKey("services");
        if (services == null) return; // not treated as a compose file without a services key

        // Set even when "services" has no mapping value, for example an empty "services:" entry
        // yields the flag alone.
        map.put(SYNTHETIC_IS_COMPOSE_FILE_FLAG, null);
        Optional.ofNullable(services.getValue())
          .map(ComposeFileServicesIndex::asYamlMapping)
          .map(YAMLMapping::getKeyValues)
          .orElse(Collections.emptyList())
          .stream()
          .map(YAMLKeyValue::getKeyText)
          .filter(name -> !StringUtil.isEmptyOrSpaces(name))
          .forEach(name -> map.put(name, null));
      }
    });

    return map;
  }

  @Nullable
  private static YAMLMapping asYamlMapping(@NotNull YAMLValue value) {
    // Returns null for non-mapping values such as sequences or scalars, which empties the
    // enclosing Optional.
    return ObjectUtils.tryCast(value, YAMLMapping.class);
  }

  @NotNull
  @Override
  public KeyDescriptor<String> getKeyDescriptor() {
    return EnumeratorStringDescriptor.INSTANCE;
  }

  @NotNull
  @Override
  public FileBasedIndex.InputFilter getInputFilter() {
    return YAMLUtil.YAML_INPUT_FILTER;
  }

  @Override
  public boolean dependsOnFileContent() {
    // Keys come from parsed PSI, so the index must be rebuilt when the file content changes.
    return true;
  }
}
