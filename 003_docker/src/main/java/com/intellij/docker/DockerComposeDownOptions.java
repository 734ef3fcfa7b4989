/*
 * Holds three choices for a compose down: whether volumes and orphans go, and which images go.
 * There are getters and setters for each, plus a package-private copy that
 * DockerDeploymentConfiguration uses to hand out its options.
 */
package com.intellij.docker;

import org.jetbrains.annotations.NotNull;

/**
 * What {@code docker compose down} removes besides the containers and networks of a compose project.
 */
public class DockerComposeDownOptions {
  private boolean myRemoveVolumesOnComposeDown;
  private boolean myRemoveOrphansOnComposeDown;
  /**
   * Never null: starts at NONE, and the setter takes only a non-null value.
   */
  private @NotNull DockerComposeRemoveImagesOnDown myRemoveImagesOnComposeDown = DockerComposeRemoveImagesOnDown.NONE;

  public boolean isRemoveVolumesOnComposeDown() {
    return myRemoveVolumesOnComposeDown;
  }

  public void setRemoveVolumesOnComposeDown(boolean removeVolumesOnComposeDown) {
    myRemoveVolumesOnComposeDown = removeVolumesOnComposeDown;
  }

  public boolean getRemoveOrphansOnComposeDown() {
    return myRemoveOrphansOnComposeDown;
  }

  public void setRemoveOrphansOnComposeDown(boolean removeOrphansOnComposeDown) {
    myRemoveOrphansOnComposeDown = removeOrphansOnComposeDown;
  }

  public @NotNull DockerComposeRemoveImagesOnDown getRemoveImagesOnComposeDown() {
    return myRemoveImagesOnComposeDown;
  }

  public void setRemoveImagesOnComposeDown(@NotNull DockerComposeRemoveImagesOnDown removeImagesOnComposeDown) {
    myRemoveImagesOnComposeDown = removeImagesOnComposeDown;
  }

  /**
   * Copies all three fields; they are primitives or an enum constant, so the copy shares nothing
   * mutable with this instance.
   */
  @NotNull DockerComposeDownOptions copy() {
    DockerComposeDownOptions result = new DockerComposeDownOptions();
    result.myRemoveVolumesOnComposeDown = myRemoveVolumesOnComposeDown;
    result.myRemoveOrphansOnComposeDown = myRemoveOrphansOnComposeDown;
    result.myRemoveImagesOnComposeDown = myRemoveImagesOnComposeDown;
    return result;
  }
}
