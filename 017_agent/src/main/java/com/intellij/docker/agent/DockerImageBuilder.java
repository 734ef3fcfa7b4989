package com.intellij.docker.agent;

/**
 * Builds images on the engine of the agent that made it.
 */
public interface DockerImageBuilder {
}
