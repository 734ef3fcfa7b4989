package com.intellij.docker;

/**
 * Which images {@code docker compose down} removes: all images of the services, only those without
 * a custom tag, or none.
 */
public enum DockerComposeRemoveImagesOnDown {
  ALL, LOCAL, NONE
}
