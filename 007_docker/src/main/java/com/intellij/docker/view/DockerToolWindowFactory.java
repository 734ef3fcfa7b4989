package com.intellij.docker.view;

/**
 * The ids of the action groups the Docker views show: the main toolbar group and the popup group,
 * both registered in the plug-in's descriptor.
 */
public final class DockerToolWindowFactory {
  public static final ActionGroups DOCKER_ACTION_GROUPS = new ActionGroups("Docker.MainToolbar", "Docker.Popup");

  private DockerToolWindowFactory() {
  }

  public static final class ActionGroups {
    private final String myMainToolbarID;
    private final String myPopupID;

    ActionGroups(String mainToolbarID, String popupID) {
      myMainToolbarID = mainToolbarID;
      myPopupID = popupID;
    }

    public String getMainToolbarID() {
      return myMainToolbarID;
    }

    public String getPopupID() {
      return myPopupID;
    }
  }
}
