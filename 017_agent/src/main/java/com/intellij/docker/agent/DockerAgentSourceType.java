/*
 * Tells apart two kinds of source: a file or an image.
 */
package com.intellij.docker.agent;

public enum DockerAgentSourceType {
  FILE, IMAGE
}
