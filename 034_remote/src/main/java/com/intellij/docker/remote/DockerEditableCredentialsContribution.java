package com.intellij.docker.remote;

/**
 * Marks a language's credentials contribution whose interpreters may run in Docker: the Docker
 * credentials types are offered to it.
 */
public interface DockerEditableCredentialsContribution {
}
