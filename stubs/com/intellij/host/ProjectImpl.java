// Stand-in of the host IDE (not the IDE itself): the one project opened from a directory.
package com.intellij.host;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.StartupActivity;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.util.messages.MessageBus;

import com.intellij.platform.eel.provider.EelProvider;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Unlike IntelliJ, where each project gets a message bus of its own as a child of the
 * application's, this stub hands out the application's bus, so project topics reach application
 * subscribers too.
 */
public final class ProjectImpl extends UserDataHolderBase implements Project {
  private final Path myBase;
  private final ComponentContainer myServices;
  private volatile boolean myDisposed;

  private static volatile ProjectImpl ourOpened;
  private static final List<ProjectImpl> ourOpenProjects = new CopyOnWriteArrayList<>();
  private static final ExtensionPointName<StartupActivity> STARTUP_ACTIVITIES = ExtensionPointName.create("com.intellij.postStartupActivity");

  public ProjectImpl(Path base) {
    ourOpened = this;
    ourOpenProjects.add(this);
    myBase = base.toAbsolutePath().normalize();
    myServices = new ComponentContainer(PluginDescriptor.getInstance().projectServices, this);
  }

  /** Opens the project as the IDE does: its startup activities run, with the background work they start, before it is used. */
  public static ProjectImpl open(Path base) {
    // an environment's path (a container's, say) is made reachable first
    try {
      for (EelProvider provider : EelProvider.EP_NAME.getExtensionList()) {
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) -> provider.tryInitialize(base.toString(), continuation));
      }
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    ProjectImpl project = new ProjectImpl(base);
    ApplicationManager.getApplication().runAndAwaitPooled(() -> {
      for (StartupActivity activity : STARTUP_ACTIVITIES.getExtensionList()) activity.runActivity(project);
    });
    return project;
  }

  public static Project[] getOpenProjects() {
    return ourOpenProjects.toArray(new Project[0]);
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

  /**
   * Disposing only sets the flag and drops the project from the open list: its services are not
   * disposed, unlike in IntelliJ.
   */
  @Override
  public void dispose() {
    myDisposed = true;
    ourOpenProjects.remove(this);
  }

  @Override
  public String toString() {
    return "Project(" + myBase + ")";
  }
}
