/*
 * Pairs a platform DeploymentStatus with optional text and pushes both onto a Deployment. STOPPED
 * and IMAGE wrap their own new DeploymentStatus instances, so they are told apart from each other
 * and from the platform's statuses only by reference. matches compares just the status, by
 * reference, and ignores the text, while equals compares the text too. withCustomText keeps the
 * status and swaps the text, so DELETED.withCustomText(null) still matches a not-deployed
 * deployment.
 */
package com.intellij.docker;

import com.intellij.remoteServer.runtime.Deployment;
import com.intellij.remoteServer.runtime.deployment.DeploymentStatus;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A deployment status of a Docker runtime, optionally with its own text in place of the status's.
 */
public final class DockerDeploymentStatus {
  public static final DockerDeploymentStatus DEPLOYED = new DockerDeploymentStatus(DeploymentStatus.DEPLOYED, null);
  public static final DockerDeploymentStatus DEPLOYING = new DockerDeploymentStatus(DeploymentStatus.DEPLOYING, null);
  /**
   * Each of these two statuses exists only as this instance, and matches relies on that identity.
   */
  public static final DockerDeploymentStatus STOPPED =
    new DockerDeploymentStatus(new DeploymentStatus(null, "Stopped", false), null);
  public static final DockerDeploymentStatus IMAGE =
    new DockerDeploymentStatus(new DeploymentStatus(null, "Image", false), null);
  public static final DockerDeploymentStatus DELETING = new DockerDeploymentStatus(DeploymentStatus.UNDEPLOYING, "Deleting");
  public static final DockerDeploymentStatus DELETED = new DockerDeploymentStatus(DeploymentStatus.NOT_DEPLOYED, "Deleted");

  private final @NotNull DeploymentStatus myStatus;
  private final @Nullable String myCustomText;

  private DockerDeploymentStatus(@NotNull DeploymentStatus status, @Nullable String customText) {
    myStatus = status;
    myCustomText = customText;
  }

  public @NotNull DeploymentStatus getStatus() {
    return myStatus;
  }

  public @Nullable String getCustomText() {
    return myCustomText;
  }

  public @NotNull DockerDeploymentStatus withCustomText(@Nullable String customText) {
    return new DockerDeploymentStatus(myStatus, customText);
  }

  /**
   * A null deployment is silently ignored.
   */
  public void apply(@Nullable Deployment deployment) {
    if (deployment != null) {
      deployment.setStatus(myStatus, myCustomText);
    }
  }

  public boolean matches(@NotNull Deployment deployment) {
    return deployment.getStatus() == myStatus;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof DockerDeploymentStatus other && myStatus == other.myStatus && Objects.equals(myCustomText, other.myCustomText);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myStatus, myCustomText);
  }

  @Override
  public String toString() {
    // Without custom text, as with DEPLOYED, this returns the status's own presentable text;
    // DELETING returns Deleting.
    return myCustomText != null ? myCustomText : myStatus.getPresentableText();
  }
}
