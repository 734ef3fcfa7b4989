package com.intellij.docker.agent.fix;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.github.dockerjava.api.model.HostConfig;

/**
 * The host config of an inspected container; settings this docker-java version does not know are
 * skipped.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FixedHostConfig extends HostConfig {
}
