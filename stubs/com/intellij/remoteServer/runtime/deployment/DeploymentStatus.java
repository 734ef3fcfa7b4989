// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.remoteServer.runtime.deployment;

import javax.swing.Icon;

public class DeploymentStatus {
  /**
   * Each built-in status here has a null icon, unlike the IDE, whose built-in statuses carry
   * icons.
   */
  public static final DeploymentStatus DEPLOYED = new DeploymentStatus(null, "Deployed", false);
  public static final DeploymentStatus NOT_DEPLOYED = new DeploymentStatus(null, "Not deployed", false);
  public static final DeploymentStatus DEPLOYING = new DeploymentStatus(null, "Deploying", true);
  public static final DeploymentStatus UNDEPLOYING = new DeploymentStatus(null, "Undeploying", true);

  private final Icon myIcon;
  private final String myPresentableText;
  private final boolean myTransition;

  public DeploymentStatus(Icon icon, String presentableText, boolean transition) {
    myIcon = icon;
    myPresentableText = presentableText;
    myTransition = transition;
  }

  public Icon getIcon() {
    return myIcon;
  }

  public String getPresentableText() {
    return myPresentableText;
  }

  public boolean isTransition() {
    return myTransition;
  }

  @Override
  public String toString() {
    return myPresentableText;
  }
}
