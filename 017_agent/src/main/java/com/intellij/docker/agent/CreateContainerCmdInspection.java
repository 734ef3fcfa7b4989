package com.intellij.docker.agent;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.github.dockerjava.api.command.InspectContainerResponse;
import com.github.dockerjava.core.DockerClientConfig;

import java.io.IOException;

/**
 * The create-command settings of an existing container, read from its inspection: the container
 * config and the host config.
 */
public class CreateContainerCmdInspection extends CreateContainerCmdConfig {
  public CreateContainerCmdInspection(InspectContainerResponse response) throws IOException {
    ObjectMapper mapper = DockerClientConfig.getDefaultObjectMapper();
    ObjectNode json = mapper.valueToTree(response.getConfig());
    json.set("HostConfig", mapper.valueToTree(response.getHostConfig()));
    // A setting the engine reports as null keeps the command's default (an empty ExposedPorts, say): read as null,
    // the command's getters fail on it.
    for (var fields = json.fields(); fields.hasNext(); ) {
      if (fields.next().getValue().isNull()) fields.remove();
    }
    // Read with a plain mapper: docker-java's own keeps every property read also as a raw value of the object, and
    // writes the raw values after the fields, so a setting changed later (PublishAllPorts, Binds) would go to the
    // engine twice, the old value last.
    new ObjectMapper().readerForUpdating(this).without(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES).readValue(json);
  }
}
