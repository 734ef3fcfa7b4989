/*
 * Tracks Dockerfiles that no Docker deploy run configuration points to, and offers to create one
 * through a notification. On project open it collects all indexed Dockerfiles, removes those used
 * by existing configurations, and shows one shared notification for the rest. Listeners then keep
 * the file-to-notifier map current. A file is dropped from the map when a configuration using it
 * is added or changed, or when it is deleted, leaves project content or is renamed away. A new
 * Dockerfile in content gets its own notification. In a notification, a file link builds a run
 * configuration for that path, and the disable link silences the notification group.
 */
package com.intellij.docker;

import com.intellij.docker.deploymentSource.DockerfileDeploymentSource;
import com.intellij.docker.i18n.DockerBundle;
import com.intellij.execution.RunManager;
import com.intellij.execution.RunManagerAdapter;
import com.intellij.execution.RunManagerEx;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationDisplayType;
import com.intellij.notification.NotificationGroup;
import com.intellij.notification.NotificationListener;
import com.intellij.notification.NotificationsConfiguration;
import com.intellij.openapi.components.AbstractProjectComponent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.newvfs.BulkFileListener;
import com.intellij.openapi.vfs.newvfs.events.VFileCopyEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileMoveEvent;
import com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent;
import com.intellij.remoteServer.configuration.RemoteServer;
import com.intellij.remoteServer.configuration.RemoteServersManager;
import com.intellij.remoteServer.configuration.deployment.DeploymentSource;
import com.intellij.remoteServer.impl.configuration.deployment.DeployToServerConfigurationTypesRegistrar;
import com.intellij.remoteServer.impl.configuration.deployment.DeployToServerRunConfiguration;
import com.intellij.remoteServer.util.CloudNotifier;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.hash.HashMap;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.event.HyperlinkEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Detects Dockerfile. If it is unused by run configurations, shows a notification suggesting to create a run/debug configuration.
 */
public class DockerFileDetector extends AbstractProjectComponent {

  private final DockerCloudType myCloudType = DockerCloudType.getInstance();
  private final RunManagerEx myRunManager;
  private final CloudNotifier myNotifier;
  /**
   * Maps each Dockerfile still awaiting a run configuration to the notifier that mentions it;
   * files found together at startup share one notifier instance.
   */
  @NotNull private final Map<VirtualFile, Notifier> myDockerFile2Notifier;
  /**
   * Group id given to CloudNotifier; disableNotifications later finds the group again through the
   * shown notification's group id.
   */
  private static final String DOCKER_GROUP_ID = "Docker: Dockerfile detection";

  public DockerFileDetector(Project project, RunManager runManager) {
    super(project);
    // The cast requires the injected RunManager to be a RunManagerEx, since listener registration
    // and getConfigurationsList are called on that type; any other implementation throws
    // ClassCastException here.
    myRunManager = (RunManagerEx)runManager;
    myNotifier = new CloudNotifier(DOCKER_GROUP_ID);
    myDockerFile2Notifier = new HashMap<>();
  }

  @Override
  public void projectOpened() {
    // The startup scan runs before the listeners are registered; afterwards only events update the
    // map.
    initNotifiers();
    // Only additions and changes are handled, so removing a configuration does not bring back a
    // notification for its Dockerfile.
    myRunManager.addRunManagerListener(new RunManagerAdapter() {
      @Override
      public void runConfigurationAdded(@NotNull RunnerAndConfigurationSettings settings) {
        onRunConfigurationAddedOrChanged(settings);
      }

      @Override
      public void runConfigurationChanged(@NotNull RunnerAndConfigurationSettings settings) {
        onRunConfigurationAddedOrChanged(settings);
      }
    });

    // VFS events arrive in batches after the changes are applied, so each event's file already has
    // its new name and location.
    myProject.getMessageBus().connect().subscribe(VirtualFileManager.VFS_CHANGES, new BulkFileListener.Adapter() {
      @Override
      public void after(@NotNull List<? extends VFileEvent> events) {
        onVfsChange(events);
      }
    });
  }

  private void initNotifiers() {
    // LinkedHashSet drops duplicates and keeps index order, which becomes the order of files
    // listed in the notification.
    Set<VirtualFile> dockerFiles = new LinkedHashSet<>();
    dockerFiles.addAll(DockerDeploymentRuntimeProvider.getDockerFiles(myProject));
    List<RunConfiguration> runConfigurations =
      myRunManager.getConfigurationsList(DeployToServerConfigurationTypesRegistrar.getDeployConfigurationType(myCloudType));

    // Removes every Dockerfile already used by a Docker deploy configuration; e.g. the index finds
    // A and B and a configuration uses A, so only B is announced.
    for (RunConfiguration runConfiguration : runConfigurations) {
      VirtualFile usedDockerFile = getDockerFile(runConfiguration);
      if (usedDockerFile != null) {
        dockerFiles.remove(usedDockerFile);
      }
    }

    // All remaining files share one Notifier, so a single notification lists them all and each map
    // key points at the same instance.
    if (!dockerFiles.isEmpty()) {
      Notifier notifier = new Notifier(new ArrayList<>(dockerFiles));
      for (VirtualFile dockerFile : dockerFiles) {
        myDockerFile2Notifier.put(dockerFile, notifier);
      }
    }
  }

  /**
   * Configurations that do not deploy a Dockerfile, or whose file cannot be resolved, are ignored.
   */
  private void onRunConfigurationAddedOrChanged(RunnerAndConfigurationSettings settings) {
    VirtualFile usedDockerFile = getDockerFile(settings.getConfiguration());
    if (usedDockerFile == null) {
      return;
    }

    forget(usedDockerFile);
  }

  /**
   * Removing the entry first means a later event for the same file finds nothing to expire.
   * Notifier.expire only closes a notification that covers a single file.
   */
  private void forget(VirtualFile dockerFile) {
    Notifier notifier = myDockerFile2Notifier.remove(dockerFile);
    if (notifier != null) {
      notifier.expire();
    }
  }

  /**
   * An event on a file named Dockerfile may add or drop a notification. Any other affected file is
   * simply dropped from the map, which covers a Dockerfile renamed to another name.
   */
  private void onVfsChange(List<? extends VFileEvent> events) {
    for (VFileEvent event : events) {
      VirtualFile file = getAffectedFile(event);
      if (file != null) {
        if (StringUtil.equals(file.getName(), DockerDeploymentRuntimeProvider.DOCKERFILE)) {
          dockerFileChanged(file, event);
        } else {
          forget(file);
        }
      }
    }
  }

  @Nullable
  private static VirtualFile getAffectedFile(@NotNull VFileEvent event) {
    if ((event instanceof VFileCreateEvent) || (event instanceof VFileDeleteEvent) ||
        (event instanceof VFileMoveEvent) || isRename(event)) {
      return event.getFile();
    }
    if (event instanceof VFileCopyEvent) {
      VFileCopyEvent copyEvent = (VFileCopyEvent)event;
      return copyEvent.getNewParent().findChild(copyEvent.getNewChildName());
    }
    return null;
  }

  /**
   * A rename is a property-change event on the name property.
   */
  private static boolean isRename(@NotNull VFileEvent event) {
    return event instanceof VFilePropertyChangeEvent &&
           ((VFilePropertyChangeEvent)event).getPropertyName().equals(VirtualFile.PROP_NAME);
  }

  /**
   * A deleted Dockerfile, or one outside project content (e.g. moved out of the project), loses
   * its entry. A Dockerfile already in the map keeps its existing notifier instead of getting a
   * second notification.
   */
  private void dockerFileChanged(VirtualFile dockerFile, VFileEvent event) {
    if (event instanceof VFileDeleteEvent ||
        !ProjectRootManager.getInstance(myProject).getFileIndex().isInContent(dockerFile)) {
      forget(dockerFile);
    } else if (!myDockerFile2Notifier.containsKey(dockerFile)) {
      myDockerFile2Notifier.put(dockerFile, new Notifier(Collections.singletonList(dockerFile)));
    }
  }

  /**
   * Resolves the Dockerfile a configuration deploys, only for deploy-to-server configurations
   * whose source is a DockerfileDeploymentSource. The true flag lets the VFS refresh, so a file
   * just written to disk can still be found.
   */
  private static VirtualFile getDockerFile(RunConfiguration runConfiguration) {
    if (!(runConfiguration instanceof DeployToServerRunConfiguration)) {
      return null;
    }
    DeployToServerRunConfiguration deployRunConfiguration = (DeployToServerRunConfiguration)runConfiguration;
    DeploymentSource deploymentSource = deployRunConfiguration.getDeploymentSource();
    if (!(deploymentSource instanceof DockerfileDeploymentSource)) {
      return null;
    }

    File file = deploymentSource.getFile();
    return file == null ? null : VfsUtil.findFileByIoFile(file, true);
  }

  /**
   * Each instance shows its notification as soon as it is constructed and keeps the list of files
   * that notification mentions.
   */
  private class Notifier {
    /**
     * Link description reserved for the disable action; any other description is handled as a file
     * path by setupRunConfiguration.
     */
    private static final String DISABLE_DOCKER_HREF = "disable";
    private final Notification myNotification;
    private final Collection<VirtualFile> myDockerFiles;

    public Notifier(Collection<VirtualFile> dockerFiles) {
      myDockerFiles = dockerFiles;
      // The text is built from bundle entries: a title, one entry per file with its
      // system-dependent path, then the disable link.
      StringBuilder content = new StringBuilder(DockerBundle.getText("dockerfile.detected.title"));
      for (VirtualFile virtualFile : dockerFiles) {
        content.append(DockerBundle.getText("dockerfile.detected.file", FileUtil.toSystemDependentName(virtualFile.getPath())));
      }
      content.append(DockerBundle.getText("dockerfile.disable.detection", DISABLE_DOCKER_HREF));

      myNotification = myNotifier.showMessage(content.toString(), MessageType.INFO, new NotificationListener() {
        @Override
        public void hyperlinkUpdate(@NotNull Notification notification, @NotNull HyperlinkEvent event) {
          String eventDescription = event.getDescription();
          if (eventDescription.equals(DISABLE_DOCKER_HREF)) {
            disableNotifications();
          }
          else {
            setupRunConfiguration(eventDescription);
          }
        }
      });
    }

    /**
     * A notification listing several files stays up when one of them gets a configuration, because
     * expiring it would also hide the others.
     */
    public void expire() {
      if (myDockerFiles.size() == 1) {
        myNotification.expire();
      }
    }

    /**
     * The path comes from the clicked link, and nothing happens if no local file exists there. The
     * first registered Docker server is used; getFirstItem gives null when none exists, and that
     * null is passed on to the creator.
     */
    public void setupRunConfiguration(String dockerFilePath) {
      VirtualFile dockerFile = LocalFileSystem.getInstance().findFileByPath(dockerFilePath);
      if (dockerFile == null) {
        return;
      }
      final DockerfileDeploymentSource deployment = new DockerfileDeploymentSource(myProject, dockerFile);
      final DockerDeploymentConfiguration deploymentConfiguration = (DockerDeploymentConfiguration)myCloudType.createDeploymentConfigurator(myProject).createDefaultConfiguration(deployment);
      final RemoteServer<DockerCloudConfiguration> server = ContainerUtil.getFirstItem(RemoteServersManager.getInstance().getServers(myCloudType));
      new DockerRunConfigurationCreator(myProject).createRunConfiguration(deployment, deploymentConfiguration, server, null);
    }

    /**
     * Switches the group's display type to NONE, so later notifications of this group are not
     * shown. If the group is not registered, only this notification is closed.
     */
    public void disableNotifications() {
      NotificationGroup group = NotificationGroup.findRegisteredGroup(myNotification.getGroupId());
      NotificationsConfiguration notificationsConfiguration = NotificationsConfiguration.getNotificationsConfiguration();
      if (group != null) {
        notificationsConfiguration.changeSettings(group.getDisplayId(), NotificationDisplayType.NONE, false, false);
      }
      myNotification.expire();
    }
  }
}
