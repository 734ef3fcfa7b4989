package com.intellij.docker.remote;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

/**
 * A Docker interpreter's credentials: the Docker server (by name), the image the interpreter runs in
 * and where the project stands inside its containers.
 */
public class DockerCredentialsHolder {
  private static final String ACCOUNT_NAME = "account-name";
  private static final String IMAGE_NAME = "image-name";
  private static final String REMOTE_PROJECT_PATH = "remote-project-path";

  private String myAccountName;
  private String myImageName;
  private String myRemoteProjectPath;

  public String getAccountName() {
    return myAccountName;
  }

  public void setAccountName(String accountName) {
    myAccountName = accountName;
  }

  public String getImageName() {
    return myImageName;
  }

  public void setImageName(String imageName) {
    myImageName = imageName;
  }

  public String getRemoteProjectPath() {
    return myRemoteProjectPath;
  }

  public void setRemoteProjectPath(String remoteProjectPath) {
    myRemoteProjectPath = remoteProjectPath;
  }

  /** Writes the values that are set as attributes of the element. */
  public void save(@NotNull Element element) {
    setAttribute(element, ACCOUNT_NAME, myAccountName);
    setAttribute(element, IMAGE_NAME, myImageName);
    setAttribute(element, REMOTE_PROJECT_PATH, myRemoteProjectPath);
  }

  /** Reads what {@link #save} wrote; a value the element lacks is null. */
  public void load(@NotNull Element element) {
    myAccountName = element.getAttributeValue(ACCOUNT_NAME);
    myImageName = element.getAttributeValue(IMAGE_NAME);
    myRemoteProjectPath = element.getAttributeValue(REMOTE_PROJECT_PATH);
  }

  static void setAttribute(@NotNull Element element, @NotNull String name, String value) {
    if (value != null) {
      element.setAttribute(name, value);
    }
  }
}
