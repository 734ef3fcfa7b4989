/*
 * Watches a project for Dockerfiles that no Docker deploy run configuration uses yet, and shows an
 * information balloon offering to create one. A startup activity installs the per-project service.
 * Install schedules a background scan for after indexing, then subscribes to run-configuration and
 * VFS events. The scan collects Dockerfiles under the project base dir, drops those referenced by
 * existing Docker deploy configurations, and on the UI thread builds one shared Notifier for the
 * rest. The file-to-Notifier map is the shared state: created, copied, moved or renamed
 * Dockerfiles add single-file notifiers, while deletions, renames away from Dockerfile names and
 * configurations that reference a file remove entries. Clicking a balloon link creates a run
 * configuration for that file and deploys it.
 */
package com.intellij.docker;

import com.intellij.docker.deploymentSource.DockerFileDeploymentSourceType;
import com.intellij.docker.dockerFile.DockerFileType;
import com.intellij.docker.i18n.DockerBundle;
import com.intellij.execution.RunManager;
import com.intellij.execution.RunManagerListener;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.notification.NotificationDisplayType;
import com.intellij.notification.NotificationGroup;
import com.intellij.notification.NotificationType;
import com.intellij.notification.NotificationsConfiguration;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileTypes.FileTypeManager;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.StartupActivity;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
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
import com.intellij.remoteServer.configuration.deployment.DeploymentSourceType;
import com.intellij.remoteServer.impl.configuration.deployment.DeployToServerConfigurationTypesRegistrar;
import com.intellij.remoteServer.impl.configuration.deployment.DeployToServerRunConfiguration;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.hash.LinkedHashMap;
import com.intellij.util.messages.MessageBusConnection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.swing.event.HyperlinkEvent;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Obtained through project.getService in PostStartup. The message bus connection is parented to
 * this service, so disposing it also ends the subscriptions.
 */
@Service
public final class DockerFileDetector implements Disposable {

  private final static Logger LOG = Logger.getInstance(DockerFileDetector.class);

  /**
   * Several files from the initial scan share one Notifier, while each file found later through
   * VFS events gets its own.
   */
  private final Map<VirtualFile, Notifier> myDockerFile2Notifier;
  private static final String DOCKER_GROUP_ID = "Docker: Dockerfile detection";

  private final Project myProject;
  /**
   * Makes a second install call on the same instance a no-op; it is never reset.
   */
  private boolean myInstalled;

  public DockerFileDetector(Project project) {
    myProject = project;
    myDockerFile2Notifier = new HashMap<>();
  }

  @Override
  public void dispose() {
    // Only drops the references; balloons already shown are not expired here.
    myDockerFile2Notifier.clear();
  }

  private void install() {
    Application application = ApplicationManager.getApplication();
    // In unit-test mode nothing is scanned or subscribed, so tests never see these notifications.
    if (application.isUnitTestMode()) {
      return;
    }

    if (myInstalled) {
      return;
    }

    myInstalled = true;

    // The scan waits until the project leaves dumb mode, then runs on a pooled thread rather than
    // the UI thread.
    DumbService.getInstance(myProject).runWhenSmart(
      () -> ApplicationManager.getApplication().executeOnPooledThread((Runnable)this::initNotifiers));

    MessageBusConnection connection = myProject.getMessageBus().connect(this);
    // Adding or editing a configuration that points at a Dockerfile withdraws the offer for that
    // file.
    connection.subscribe(RunManagerListener.TOPIC, new RunManagerListener() {
      @Override
      public void runConfigurationAdded(@NotNull RunnerAndConfigurationSettings settings) {
        onRunConfigurationAddedOrChanged(settings);
      }

      @Override
      public void runConfigurationChanged(@NotNull RunnerAndConfigurationSettings settings) {
        onRunConfigurationAddedOrChanged(settings);
      }
    });

    // after() runs once the events are applied, so a copied file can already be found under its
    // new parent.
    connection.subscribe(VirtualFileManager.VFS_CHANGES, new BulkFileListener() {
      @Override
      public void after(@NotNull List<? extends VFileEvent> events) {
        onVfsChange(events);
      }
    });
  }

  private void initNotifiers() {
    // The scan is deferred and may start after the project has closed.
    if (myProject.isDisposed()) {
      return;
    }

    Set<VirtualFile> dockerFiles = new LinkedHashSet<>();
    DockerFileSearchUtil.getDockerFiles(myProject, false).stream()
      .filter(this::isFromCurrentProject)
      .forEach(dockerFiles::add);

    // Only deploy configurations of the Docker cloud type are checked; each Dockerfile they
    // reference is removed from the candidates.
    List<RunConfiguration> runConfigurations =
      RunManager.getInstance(myProject).getConfigurationsList(
        DeployToServerConfigurationTypesRegistrar.getDeployConfigurationType(DockerCloudType.getInstance()));
    for (RunConfiguration runConfiguration : runConfigurations) {
      VirtualFile usedDockerFile = getDockerFile(runConfiguration);
      if (usedDockerFile != null) {
        dockerFiles.remove(usedDockerFile);
      }
    }
    if (dockerFiles.isEmpty()) {
      return;
    }

    // The Notifier is built, which shows the balloon, and the map is written on the UI thread; the
    // project's disposed condition drops the task if the project closes first. Example: three
    // unused Dockerfiles give one balloon with three links and three map entries pointing to the
    // same Notifier.
    ApplicationManager.getApplication().invokeLater(
      () -> {
        Notifier notifier = new Notifier(new ArrayList<>(dockerFiles));
        for (VirtualFile dockerFile : dockerFiles) {
          myDockerFile2Notifier.put(dockerFile, notifier);
        }
      },
      myProject.getDisposed()
    );
  }

  private void onRunConfigurationAddedOrChanged(RunnerAndConfigurationSettings settings) {
    VirtualFile usedDockerFile = getDockerFile(settings.getConfiguration());
    if (usedDockerFile == null) {
      return;
    }
    forget(usedDockerFile);
  }

  /**
   * Removes the entry before asking the notifier to expire. A notifier holding several links keeps
   * its balloon open (see expire), so only single-file balloons disappear here.
   */
  private void forget(VirtualFile dockerFile) {
    Notifier notifier = myDockerFile2Notifier.remove(dockerFile);
    if (notifier != null) {
      notifier.expire();
    }
  }

  @Contract("null -> false")
  private boolean isFromCurrentProject(@Nullable VirtualFile file) {
    if (file == null) {
      return false;
    }
    VirtualFile projectBase = myProject.getBaseDir();

    // A null base dir makes every file count as outside the project; with strict set to false, the
    // base dir itself also counts as inside.
    return projectBase != null && VfsUtilCore.isAncestor(projectBase, file, false);
  }

  private void onVfsChange(List<? extends VFileEvent> events) {
    // Without a base dir, all VFS events are ignored.
    VirtualFile projectBase = myProject.getBaseDir();
    if (projectBase == null) {
      return;
    }

    for (final VFileEvent event : events) {
      VirtualFile file = getAffectedFile(event);
      if (file != null) {
        if (isDockerFile(file)) {
          dockerFileChanged(file, event);
        }
        else {
          // Covers a Dockerfile renamed to a non-Dockerfile name, since the event's file then
          // carries the new name; for untracked files forget does nothing.
          forget(file);
        }
      }
    }
  }

  private static boolean isDockerFile(@NotNull VirtualFile vFile) {
    // Decided by file name through the file type registry, not by contents.
    return DockerFileType.DOCKER_FILE_TYPE.equals(FileTypeManager.getInstance().getFileTypeByFileName(vFile.getName()));
  }

  @Nullable
  private static VirtualFile getAffectedFile(@NotNull VFileEvent event) {
    // Content changes and other property changes yield null and are ignored. For a copy, the new
    // file is looked up under its new parent, and the lookup can be null.
    if (event instanceof VFileCreateEvent || event instanceof VFileDeleteEvent || event instanceof VFileMoveEvent || isRename(event)) {
      return event.getFile();
    }
    if (event instanceof VFileCopyEvent) {
      VFileCopyEvent copyEvent = (VFileCopyEvent)event;
      return copyEvent.getNewParent().findChild(copyEvent.getNewChildName());
    }

    return null;
  }

  private static boolean isRename(@NotNull VFileEvent event) {
    if (event instanceof VFilePropertyChangeEvent) {
      VFilePropertyChangeEvent propertyEvent = (VFilePropertyChangeEvent)event;
      return VirtualFile.PROP_NAME.equals(propertyEvent.getPropertyName()) &&
             !Comparing.equal(propertyEvent.getOldValue(), propertyEvent.getNewValue());
    }
    return false;
  }

  private void dockerFileChanged(VirtualFile dockerFile, VFileEvent event) {
    // For create, copy, move and rename events, a single-file notifier is added only for files
    // inside the project that are not already tracked. Example: moving a tracked Dockerfile within
    // the project keeps its entry and shows no second balloon.
    if (event instanceof VFileDeleteEvent) {
      forget(dockerFile);
    }
    else {
      if (isFromCurrentProject(dockerFile) && !myDockerFile2Notifier.containsKey(dockerFile)) {
        myDockerFile2Notifier.put(dockerFile, new Notifier(Collections.singletonList(dockerFile)));
      }
    }
  }

  @Nullable
  private static VirtualFile getDockerFile(RunConfiguration runConfig) {
    Project project = runConfig.getProject();

    if (!(runConfig instanceof DeployToServerRunConfiguration)) {
      return null;
    }

    DeployToServerRunConfiguration runConfigImpl = (DeployToServerRunConfiguration)runConfig;

    // A null deployment source gives a null type, which fails the check below and returns null.
    DeploymentSourceType<?> sourceType = Optional.ofNullable(runConfigImpl.getDeploymentSource())
      .map(DeploymentSource::getType)
      .orElse(null);

    if (!(sourceType instanceof DockerFileDeploymentSourceType)) {
      return null;
    }

    // Gives null if the deployment configuration is missing, is not a
    // DockerDeploymentConfiguration, has no source file, or its file cannot be found in the VFS
    // even after refreshing.
    return Optional.ofNullable(runConfigImpl.getDeploymentConfiguration())
      .map(o -> (DockerDeploymentConfiguration)ObjectUtils.tryCast(o, DockerDeploymentConfiguration.class))
      .map(model -> DockerDeploymentConfiguration.ProjectAwareHelper.getSourceFile(project, model))
      .map(file -> VfsUtil.findFileByIoFile(file, true))
      .orElse(null);
  }

  private static NotificationGroup getDockerNotificationGroup() {
    return findOrCreateNotificationGroup(DOCKER_GROUP_ID);
  }

  /**
   * Reuses a group already registered under this id; otherwise it creates a balloon group.
   */
  private static NotificationGroup findOrCreateNotificationGroup(@NotNull String groupId) {
    return Optional.ofNullable(NotificationGroup.findRegisteredGroup(groupId))
      .orElseGet(() -> NotificationGroup.balloonGroup(groupId));
  }

  private class Notifier {
    /**
     * An href is this prefix plus a counter and serves only as a key into myHRef2File.
     */
    private static final String URL_PREFIX = "aux://whatever/";
    private static final int MAX_FILES_TO_SHOW = 10;

    /**
     * Starts at 0, so the first link is the prefix followed by "0".
     */
    private int myNextUrlIndex;

    private final Notification myNotification;
    /**
     * Insertion-ordered; its size equals the number of links shown, at most MAX_FILES_TO_SHOW.
     */
    private final Map<String, VirtualFile> myHRef2File = new LinkedHashMap<>();

    Notifier(Collection<VirtualFile> dockerFiles) {
      StringBuilder content = new StringBuilder();
      content.append(notificationMessage(dockerFiles));

      for (VirtualFile nextFile : dockerFiles) {
        String nextUrl = nextHRef(nextFile);
        myHRef2File.put(nextUrl, nextFile);
        String nextPathToShow = DockerDeploymentConfiguration.ProjectAwareHelper.getPathToStore(myProject, nextFile);
        appendLink(content, nextUrl, FileUtil.toSystemDependentName(nextPathToShow));

        // Example: with 12 files, the loop stops after the tenth link, and the message reports all
        // 12.
        if (myHRef2File.size() == MAX_FILES_TO_SHOW) {
          break;
        }
      }

      NotificationGroup dockerGroup = getDockerNotificationGroup();

      // The title follows the total file count, not the number of links shown.
      final @Nls String title = (dockerFiles.size() == 1) ?
                                DockerBundle.message("DockerFileDetector.Notifier.title.one") :
                                DockerBundle.message("DockerFileDetector.Notifier.title.many");
      // Link clicks go to onHyperlinkEvent. The disable action expires the balloon and turns off
      // display for its group.
      myNotification = dockerGroup.createNotification(
        title, content.toString(), NotificationType.INFORMATION, this::onHyperlinkEvent)
        .addAction(new NotificationAction(DockerBundle.message("DockerFileDetector.Notifier.disable")) {
          @Override
          public void actionPerformed(@NotNull AnActionEvent e, @NotNull Notification notification) {
            notification.expire();
            disableNotifications();
          }
        });
      // The balloon appears as soon as the Notifier is constructed.
      myNotification.notify(myProject);
    }

    private @Nls @NotNull String notificationMessage(Collection<VirtualFile> dockerFiles) {
      int size = dockerFiles.size();
      // Only more files than links get the "limited" message, with the total count.
      if (size > MAX_FILES_TO_SHOW) {
        return DockerBundle.message("DockerFileDetector.Notifier.message.limited", size);
      }
      if (size > 1) {
        return DockerBundle.message("DockerFileDetector.Notifier.message.full");
      }
      return DockerBundle.message("DockerFileDetector.Notifier.message.one");
    }

    private void appendLink(@NotNull StringBuilder content, @NotNull String url, @NotNull String text) {
      // Each link sits on its own line; its text is the stored path in system-dependent form.
      content.append("<a href=").append(url).append(">").append(text).append("</a><br/>");
    }

    private String nextHRef(@NotNull VirtualFile file) {
      // opaque key; the file is looked up in myHRef2File when the link is clicked
      return URL_PREFIX + myNextUrlIndex++;
    }

    private void onHyperlinkEvent(@NotNull Notification notification, @NotNull HyperlinkEvent event) {
      // The description holds the href attribute as written, which is the key used in myHRef2File.
      final var href = event.getDescription();
      LOG.debug("onHyperlinkEvent: url: " + event.getURL() + ", description: " + href);
      var file = myHRef2File.get(href);

      // An unknown href is only logged; nothing is created.
      if (file == null) {
        LOG.debug("Failed to setup docker run configuration for: " + href + ", virtual files: " + myHRef2File);
      }
      else {
        setupRunConfiguration(file);
      }
    }

    public void expire() {
      // Only a notifier with exactly one link expires its balloon when one of its files is
      // forgotten.
      if (myHRef2File.size() == 1) {
        myNotification.expire();
      }
    }

    private void setupRunConfiguration(@NotNull VirtualFile dockerFile) {
      var dockerCloudType = DockerCloudType.getInstance();
      LOG.debug("setupRunConfiguration: " + dockerFile);
      // The same singleton source serves every Dockerfile deployment; setSourceFile below attaches
      // the clicked file to the configuration.
      DeploymentSource source = DockerFileDeploymentSourceType.getInstance().getSingletonSource();
      DockerDeploymentConfiguration configuration =
        dockerCloudType.createDeploymentConfigurator(myProject).createDefaultConfiguration(source);
      DockerDeploymentConfiguration.ProjectAwareHelper.setSourceFile(myProject, configuration, dockerFile);
      // Uses the first registered Docker server, or null when there is none.
      RemoteServer<?> server = ContainerUtil.getFirstItem(RemoteServersManager.getInstance().getServers(dockerCloudType));
      new DockerRunConfigurationCreator(myProject, null).setupAndFireDeployment(source, configuration, server);
    }

    public void disableNotifications() {
      // If the group is not registered, the display settings stay unchanged, but the notification
      // still expires.
      NotificationGroup group = NotificationGroup.findRegisteredGroup(myNotification.getGroupId());
      NotificationsConfiguration notificationsConfiguration = NotificationsConfiguration.getNotificationsConfiguration();
      if (group != null) {
        // Sets the group's display type to NONE, with logging and read-aloud both off.
        notificationsConfiguration.changeSettings(group.getDisplayId(),
                                                  NotificationDisplayType.NONE,
                                                  false,
                                                  false);
      }
      myNotification.expire();
    }
  }

  @SuppressWarnings("unused")
  public static class PostStartup implements StartupActivity {
    @Override
    public void runActivity(@NotNull Project project) {
      // Runs for each opened project; repeated runs on the same service instance do nothing after
      // the first, because of myInstalled.
      project.getService(DockerFileDetector.class).install();
    }
  }
}
