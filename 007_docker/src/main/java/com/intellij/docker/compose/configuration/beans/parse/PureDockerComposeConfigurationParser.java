/*
 * Turns compose YAML into configuration beans through one Jackson mapper built on a YAML factory
 * and shared as a lazily created singleton. Two custom deserializers are registered on that
 * mapper: one reads the top-level "version" field to choose the V1 or V2 bean class, the other
 * accepts environment blocks written either as a list or as a map. Both are inner classes that
 * reuse the outer mapper, so nested conversions go through the same registered module.
 */
package com.intellij.docker.compose.configuration.beans.parse;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.TreeNode;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.intellij.docker.compose.configuration.beans.common.DockerComposeConfiguration;
import com.intellij.docker.compose.configuration.beans.common.DockerComposeEnvironment;
import com.intellij.docker.compose.configuration.beans.v1.DockerComposeConfigurationV1;
import com.intellij.docker.compose.configuration.beans.v2.DockerComposeConfigurationV2;

import java.io.IOException;
import java.io.Reader;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;

public class PureDockerComposeConfigurationParser implements DockerComposeConfigurationStreamParser {

  private static final AtomicReference<PureDockerComposeConfigurationParser> ourSingleton = new AtomicReference<>(null);

  @NotNull
  private final ObjectMapper myMapper;

  private PureDockerComposeConfigurationParser() {
    ObjectMapper mapper = new ObjectMapper(new YAMLFactory());

    SimpleModule module = new SimpleModule();
    module.addDeserializer(DockerComposeConfiguration.class, new DockerComposeConfigurationDeserializer());
    module.addDeserializer(DockerComposeEnvironment.class, new DockerComposeEnvironmentDeserializer());

    mapper.registerModule(module);
    myMapper = mapper;
  }

  /**
   * Two threads may each build a parser, but compareAndSet stores only the first; the loser drops
   * its own and returns the stored one, so every caller ends up with the same mapper.
   */
  public static PureDockerComposeConfigurationParser getInstance() {
    PureDockerComposeConfigurationParser result = ourSingleton.get();
    if (result == null) {
      result = new PureDockerComposeConfigurationParser();
      boolean success = ourSingleton.compareAndSet(null, result);
      if (!success) {
        // The reference is only ever set from null to a value, so after a failed compareAndSet it
        // is non-null.
        result = Objects.requireNonNull(ourSingleton.get());
      }
    }
    return result;
  }

  @Override
  public @NotNull DockerComposeConfiguration parseBean(@NotNull Reader reader) throws IOException {
    // Reading as DockerComposeConfiguration routes through the registered version-dispatching
    // deserializer.
    return myMapper.readValue(reader, DockerComposeConfiguration.class);
  }

  private class DockerComposeConfigurationDeserializer extends JsonDeserializer<DockerComposeConfiguration> {

    @Override
    public DockerComposeConfiguration deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
      // The document is read into a tree first so the version field can be inspected before
      // choosing the target class.
      TreeNode node = jp.getCodec().readTree(jp);
      JsonNode versionNode = ((JsonNode) node).get("version");
      // A missing or non-text version selects V1; in YAML an unquoted number such as version: 3 is
      // a numeric node, so it also goes to V1, while version: "3.8" is text.
      if (versionNode == null || !versionNode.isTextual()) {
        return myMapper.treeToValue((TreeNode) node, DockerComposeConfigurationV1.class);
      }
      else {
        String version = versionNode.textValue();
        String majorVersion = DockerComposeConfigurationParserUtil.getMajorVersion(version);
        // Only majors 2 and 3 are accepted and both map to the V2 class; for example "3.8" gives
        // major "3" and is accepted, while "1" or "3.8.1" (no major found) raise a mapping
        // exception, which is an IOException.
        if (!"2".equals(majorVersion) && !"3".equals(majorVersion)) {
          throw ctxt.mappingException("Unsupported docker compose configuration version: %s", version);
        }
        else {
          return myMapper.treeToValue((TreeNode) node, DockerComposeConfigurationV2.class);
        }
      }
    }
  }


  private class DockerComposeEnvironmentDeserializer extends JsonDeserializer<DockerComposeEnvironment> {
    @Override
    public DockerComposeEnvironment deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
      TreeNode treeNode = jp.readValueAsTree();
      // The list form, such as ["KEY=value"], is converted to a list of strings.
      if (treeNode.isArray()) {
        List<String> list =
          myMapper.convertValue(treeNode, ctxt.getTypeFactory().constructCollectionType(List.class, String.class));
        return DockerComposeEnvironment.fromList(list);
      }
      else if (treeNode.isObject()) {
        // The map form keeps values as Object because YAML values may be numbers or booleans
        // rather than strings.
        Map<String, Object> map =
          myMapper.convertValue(treeNode, ctxt.getTypeFactory().constructMapType(Map.class, String.class, Object.class));
        return DockerComposeEnvironment.fromMap(map);
      }
      else {
        // Any other node, such as a single scalar string, is rejected.
        throw ctxt.mappingException("Environment is expected to be either dictionary or list");
      }
    }
  }
}
