// Stand-in of the host IDE (not the IDE itself): the one project opened from a directory.
package com.intellij.host;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.util.messages.MessageBus;

import java.nio.file.Path;

public final class ProjectImpl extends UserDataHolderBase implements Project {
  private final Path myBase;
  private final ComponentContainer myServices;
  private volatile boolean myDisposed;

  private static volatile ProjectImpl ourOpened;

  public ProjectImpl(Path base) {
    ourOpened = this;
    myBase = base.toAbsolutePath().normalize();
    myServices = new ComponentContainer(PluginDescriptor.getInstance().projectServices, this);
  }

  /** The project the host opened last. */
  public static ProjectImpl getOpened() {
    return ourOpened;
  }

  @Override
  public String getName() {
    return myBase.getFileName() == null ? "project" : myBase.getFileName().toString();
  }

  @Override
  public String getBasePath() {
    return myBase.toString();
  }

  @Override
  public String getLocationHash() {
    return getName() + Integer.toHexString(myBase.toString().hashCode());
  }

  @Override
  public MessageBus getMessageBus() {
    return ApplicationManager.getApplication().getMessageBus();
  }

  @Override
  public <T> T getService(Class<T> serviceClass) {
    return myServices.getService(serviceClass);
  }

  @Override
  public boolean isDisposed() {
    return myDisposed;
  }

  @Override
  public boolean isDefault() {
    return false;
  }

  @Override
  public void dispose() {
    myDisposed = true;
  }

  @Override
  public String toString() {
    return "Project(" + myBase + ")";
  }
}
