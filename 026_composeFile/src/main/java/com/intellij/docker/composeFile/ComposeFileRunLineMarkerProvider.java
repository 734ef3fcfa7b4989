/*
 * Adds gutter markers to compose YAML files: one on the top-level services key, one on each
 * service key, and one on a service's command line when a remote debug adapter factory recognizes
 * that command. getLineMarkerInfo classifies each scalar key by its compose meta type and builds
 * one of three marker kinds. Each marker builds its action group on demand from the project's
 * compose run configurations and the listed Docker servers; a click runs the action directly when
 * there is exactly one, and otherwise the actions are shown in a popup. Service markers take their
 * icon from the runtime status of the service. A per-project Refresher, kept in a shared map,
 * restarts code analysis when Docker runtimes change, so those icons are recomputed.
 */
package com.intellij.docker.composeFile;

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.codeInsight.daemon.LineMarkerInfo;
import com.intellij.docker.DockerCloudConfiguration;
import com.intellij.docker.DockerDeploymentConfiguration;
import com.intellij.docker.DockerRunConfigurationCreator;
import com.intellij.docker.DockerRunLineMarkerProviderBase;
import com.intellij.docker.composeFile.i18n.DockerComposeBundle;
import com.intellij.docker.composeFile.model.v2.ComposeFileModel;
import com.intellij.docker.composeFile.model.v2.ComposeMetaTypeProvider;
import com.intellij.docker.debug.DockerBeforeRunTask;
import com.intellij.docker.debug.DockerBeforeRunTaskProvider;
import com.intellij.docker.deploymentSource.DockerComposeDeploymentSourceType;
import com.intellij.docker.remoteDebug.RemoteServerRequestAdapterFactory;
import com.intellij.docker.remoteDebug.RemoteServerRequestAdapterFactory.CommandLineAdjuster;
import com.intellij.docker.runtimes.DockerRuntimesManagerService;
import com.intellij.docker.runtimes.DockerRuntimesManagerService.ComposeServiceStatus;
import com.intellij.execution.BeforeRunTask;
import com.intellij.execution.Executor;
import com.intellij.execution.RunManager;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.executors.DefaultDebugExecutor;
import com.intellij.execution.executors.DefaultRunExecutor;
import com.intellij.icons.AllIcons;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.markup.GutterIconRenderer;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.remoteServer.configuration.RemoteServer;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.messages.MessageBusConnection;
import com.intellij.util.text.UniqueNameGenerator;

import icons.DockerIcons;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.yaml.YAMLTokenTypes;
import org.jetbrains.yaml.meta.impl.YamlMetaTypeProvider;
import org.jetbrains.yaml.meta.model.YamlMetaType;
import org.jetbrains.yaml.psi.YAMLKeyValue;

/**
 * Its only instance state is the refresher map; every other helper and nested class is static and
 * works on the element or configuration it is given.
 */
public class ComposeFileRunLineMarkerProvider extends DockerRunLineMarkerProviderBase {

  /* Refresher stuff */

  private final Map<Project, Refresher> myRefreshers = new HashMap<>();


  /**
   * Provides line markers in compose files for the top level services group,
   * for single services and for service command lines that can be debugged.
   */

  @Override
  public LineMarkerInfo<?> getLineMarkerInfo(@NotNull PsiElement psi) {
    final ASTNode node = psi.getNode();
    if (node == null) return null;
    // Only the leaf key token qualifies, not the whole key-value element, so each key-value gets
    // at most one marker, anchored on its key text.
    if (node.getElementType() != YAMLTokenTypes.SCALAR_KEY) return null;
    // This check is what makes the cast to YAMLKeyValue two lines below valid.
    if (!(psi.getParent() instanceof YAMLKeyValue)) return null;
    if (!ComposeFileUtil.isFromComposeFile(psi)) return null;
    final YAMLKeyValue keyValue = (YAMLKeyValue)psi.getParent();
    final YamlMetaTypeProvider.MetaTypeProxy meta = ComposeMetaTypeProvider.getInstance().getKeyValueMetaType(keyValue);
    // A null meta type means the key is not part of the compose schema, so it gets no marker.
    if (meta == null) return null;
    final YamlMetaType type = meta.getMetaType();
    if (type instanceof ComposeFileModel.Markers.TopLevelServicesGroup) {
      return new AllServicesLineMarkerInfo(psi);
    }
    else if (type instanceof ComposeFileModel.Markers.SingleComposeService) {
      // Called for every service marker, but setupRefresher creates the listener only once per
      // project.
      setupRefresher(psi); // We've to take care of updating markers status.
      // The status may be null, for example when no compose project name is found or no runtimes
      // manager is active; ServiceLineMarkerInfo then falls back to the plain run icon.
      return new ServiceLineMarkerInfo(psi, keyValue.getKeyText(), getServiceStatus(keyValue));
    }
    else if (type instanceof ComposeFileModel.Markers.RemoteCommand) {
      final ComposeFileModel.Markers.RemoteCommand typeImpl = (ComposeFileModel.Markers.RemoteCommand)type;
      final String serviceName = typeImpl.getServiceName(keyValue);
      final String command = typeImpl.buildCommandLine(keyValue);
      // Both the service name and the command text are required; buildForCommandLine can still
      // return null when no debug adapter recognizes the command.
      return (command == null || serviceName == null) ? null : DebugLineMarkerInfo.buildForCommandLine(psi, serviceName, command);
    }
    else {
      return null;
    }
  }

  /**
   * Registers a {@link Refresher} for the project of the given element, once per project,
   * so that markers get recomputed when the status of services changes.
   */
  private void setupRefresher(@NotNull PsiElement psi) {
    final Project project = psi.getProject();
    synchronized (myRefreshers) {
      // The check and the put happen under the same lock, so concurrent calls for one project
      // cannot create two refreshers.
      if (!myRefreshers.containsKey(project)) {
        // Removing the entry on disposal stops the map from holding a disposed project; the
        // Refresher also registers itself with the project, so its bus connection is closed at the
        // same time.
        Disposer.register(project, () -> {
          synchronized (myRefreshers) {
            myRefreshers.remove(project);
          }
        });
        myRefreshers.put(project, new Refresher(project));
      }
    }
  }

  /**
   * Shorthand for the compose deployment source type, which is used to filter existing
   * configurations, suggest names and build the create and run actions.
   */
  private static DockerComposeDeploymentSourceType COMPOSE() {
    return DockerComposeDeploymentSourceType.getInstance();
  }

  private static boolean isForAllServices(@NotNull DockerRunConfig runConfig) {
    // An empty service list means the configuration brings up every service of the file; only such
    // configurations are offered by the top-level services marker.
    return runConfig.getDeploymentConfiguration().getServices().isEmpty();
  }

  private static boolean isForOnlyService(@NotNull DockerRunConfig runConfig, @NotNull String serviceName) {
    final List<String> services = runConfig.getDeploymentConfiguration().getServices();
    // Requires exactly one selected service, and it must be this one: a configuration selecting
    // ["web", "db"] passes neither this check for "web" nor isForAllServices.
    return services.size() == 1 && services.contains(serviceName);
  }

  @Nullable
  private static ComposeServiceStatus getServiceStatus(@NotNull YAMLKeyValue service) {
    final String serviceName = service.getKeyText();
    final String projectName = ComposeFileUtil.getComposeProjectName(service);
    // Without a compose project name the status cannot be looked up, so the marker uses its
    // default icon.
    if (projectName == null) return null;
    // If no runtimes manager is active, or the manager has no status for the service, the result
    // is null as well.
    return Optional.ofNullable(DockerRuntimesManagerService.getInstance().getActiveManager())
      .map(manager -> manager.findComposeServiceStatus(projectName, serviceName))
      .orElse(null);
  }

  @NotNull
  private static Icon getServiceActionIcon(@NotNull ComposeServiceStatus status) {
    // DEPLOYED shows the restart icon and FAILED shows the Yellow2 test-state icon; every other
    // status shows the run icon.
    switch (status) {
      case DEPLOYED:
        return AllIcons.Actions.Restart;
      case FAILED:
        return AllIcons.RunConfigurations.TestState.Yellow2;
      default:
        return AllIcons.RunConfigurations.TestState.Run;
    }
  }

  private static void setupOneComposeService(@NotNull DockerRunConfig runConfig, @NotNull String service) {
    final DockerDeploymentConfiguration deployConfig = runConfig.getDeploymentConfiguration();
    final List<String> services = deployConfig.getServices();
    // Whatever services were selected before are replaced by exactly this one, so the
    // configuration afterwards satisfies isForOnlyService for it.
    services.clear();
    services.add(service);
    // The name is suggested after the service list changes, so it reflects the single selected
    // service.
    runConfig.getSettings().setName(COMPOSE().suggestConfigurationName(deployConfig));
  }

  /* Configuration creation & run actions */

  private static class ConfigureServiceRunConfig extends ConfigureNewRunConfig {

    private final String myService;

    ConfigureServiceRunConfig(@NotNull DockerRunConfigurationCreator helper,
                              @NotNull VirtualFile sourceFile,
                              @NotNull String service,
                              @Nullable RemoteServer<?> docker) {
      // docker is null when no Docker server is listed; the raw cast passes the wildcard-typed
      // server to the base constructor.
      super(helper, sourceFile, COMPOSE(), (RemoteServer)docker);
      myService = service;
    }

    @Override
    protected void customizeRunConfig(@NotNull RunnerAndConfigurationSettings runnerAndSettings) {
      // The base customization runs first, and only then is the configuration narrowed to the one
      // service.
      super.customizeRunConfig(runnerAndSettings);
      DockerRunConfig wrapper = DockerRunConfig.wrapIfDocker(runnerAndSettings);
      assert wrapper != null : "for " + runnerAndSettings;
      // Narrows the new configuration to this one service and renames it to match.
      setupOneComposeService(wrapper, myService);
    }
  }

  /**
   * Runs a temporary compose configuration that brings up a single service on a given Docker
   * server.
   */
  private static class UpOneServiceAsTemporaryAction extends FireAsTemporaryRunConfigAction {

    private final String myService;

    UpOneServiceAsTemporaryAction(@NotNull DockerRunConfigurationCreator helper,
                                  @NotNull VirtualFile sourceFile,
                                  @NotNull String service,
                                  @NotNull RemoteServer<DockerCloudConfiguration> docker) {
      super(helper, sourceFile, COMPOSE(), docker);
      myService = service;
      // The text includes the server name, so entries for different servers can be told apart in
      // the popup.
      getTemplatePresentation().setText(DockerComposeBundle.messagePointer(
        "ComposeFileRunLineMarkerProvider.UpOneServiceAsTemporaryAction.text", docker.getName()
      ));
    }

    @Override
    protected void customize(DockerRunConfig runConfig) {
      // Hook the base action applies to the temporary configuration it creates, restricting it to
      // this service.
      setupOneComposeService(runConfig, myService);
    }
  }

  /* Line markers */

  /**
   * A {@link LineMarkerInfo} whose icon executes the given {@link AnAction} on click
   * when it is the only available one; otherwise all actions are shown in a popup menu.
   */
  private abstract static class MostlySingleActionLineMarkerInfo extends LineMarkerInfo<PsiElement> {

    private final DockerRunConfigurationCreator myHelper;
    /**
     * May be null when the element has no containing file or that file has no virtual file.
     */
    private final VirtualFile mySourceFile;

    MostlySingleActionLineMarkerInfo(@NotNull PsiElement psi, @NotNull Icon icon) {
      // Uses the run executor; only DebugLineMarkerInfo passes the debug executor instead.
      this(psi, icon, DefaultRunExecutor.getRunExecutorInstance());
    }

    MostlySingleActionLineMarkerInfo(@NotNull PsiElement psi, @NotNull Icon icon, @NotNull Executor executor) {
      // The marker range covers only the key token; no tooltip provider is passed because each
      // subclass overrides getLineMarkerTooltip.
      super(psi, psi.getTextRange(), icon, null, null, GutterIconRenderer.Alignment.CENTER);
      // The helper carries the executor, so every action created from it runs with the run or
      // debug executor chosen here.
      myHelper = new DockerRunConfigurationCreator(psi.getProject(), executor);
      mySourceFile = Optional.ofNullable(psi.getContainingFile())
        .map(PsiFile::getVirtualFile)
        .orElse(null);
    }

    @Nullable
    @Override
    public String getLineMarkerTooltip() {
      final AnAction theOnly = getActionIfTheOnly();
      // With zero or several actions there is no single action to describe, so no tooltip is shown
      // and the popup lists the choices.
      if (theOnly == null) return null;
      final Presentation presentation = theOnly.getTemplatePresentation();
      // The description is preferred; the presentation text is used only when the description is
      // null.
      return Optional.ofNullable(presentation.getDescription()).orElseGet(presentation::getText);
    }

    @NotNull
    @Override
    public GutterIconRenderer createGutterRenderer() {
      return new LineMarkerGutterIconRenderer<PsiElement>(this) {
        @Override
        public AnAction getClickAction() {
          // Null when there is not exactly one action, so a click does not run anything directly
          // and the actions are reached through the popup instead.
          return getActionIfTheOnly();
        }

        @Override
        public boolean isNavigateAction() {
          // Returns true so the gutter icon is treated as clickable.
          return true;
        }

        @Nullable
        @Override
        public ActionGroup getPopupMenuActions() {
          // Computed on each request, so the popup reflects the run configurations and servers as
          // they are now.
          return computeAllActions(myHelper, mySourceFile);
        }
      };
    }

    @Nullable
    protected abstract ActionGroup computeAllActions(@NotNull DockerRunConfigurationCreator helper, @NotNull VirtualFile sourceFile);

    @Nullable
    protected AnAction getActionIfTheOnly() {
      // A null group counts as no actions; children are read with a null event.
      final AnAction[] actions = Optional.ofNullable(computeAllActions(myHelper, mySourceFile))
        .map(ag -> ag.getChildren(null))
        .orElse(AnAction.EMPTY_ARRAY);
      // Example: one existing configuration and no other servers gives exactly that action; zero
      // or two or more actions give null.
      return actions.length == 1 ? actions[0] : null;
    }
  }

  private static class ServiceLineMarkerInfo extends MostlySingleActionLineMarkerInfo {

    private final String myServiceName;
    /**
     * Kept only for the tooltip text; the icon is already chosen in the constructor.
     */
    @Nullable private final ComposeServiceStatus myServiceStatus;

    ServiceLineMarkerInfo(@NotNull PsiElement psi,
                          @NotNull String serviceName,
                          @Nullable ComposeServiceStatus serviceStatus) {
      // A null status falls back to the run icon, the same icon getServiceActionIcon returns for
      // statuses other than DEPLOYED and FAILED.
      super(psi, serviceStatus == null ? AllIcons.RunConfigurations.TestState.Run : getServiceActionIcon(serviceStatus));
      myServiceName = serviceName;
      myServiceStatus = serviceStatus;
    }

    @Override
    @Nullable
    protected ActionGroup computeAllActions(@NotNull DockerRunConfigurationCreator helper, @NotNull VirtualFile sourceFile) {
      // Keeps only the compose configurations of this file that select exactly this service.
      final List<DockerRunConfig> forThisService =
        ContainerUtil.filter(DockerRunConfig.dockerConfigs(helper.getProject(), sourceFile, COMPOSE()),
                             config -> isForOnlyService(config, myServiceName));
      final List<AnAction> knownsGroup = new LinkedList<>();
      for (DockerRunConfig nextFound : forThisService) {
        knownsGroup.add(new RunExistingRunConfig(helper, nextFound));
      }

      final List<AnAction> unknownsGroup = new LinkedList<>();
      final List<RemoteServer<DockerCloudConfiguration>> allAccounts = listAllDockerAccounts();
      // With no server listed, the only new action is to configure a run configuration, marked
      // with the Docker icon; existing configurations are still offered alongside it.
      if (allAccounts.isEmpty()) { // no docker -> configure one
        final AnAction theOnlyAction = new ConfigureServiceRunConfig(helper, sourceFile, myServiceName, null);
        theOnlyAction.getTemplatePresentation().setIcon(DockerIcons.Docker);
        unknownsGroup.add(theOnlyAction);
      }
      else {
        // One temporary up action per server returned by allServersExceptKnowns for the matching
        // configurations.
        for (RemoteServer<DockerCloudConfiguration> nextDocker : allServersExceptKnowns(forThisService)) {
          unknownsGroup.add(new UpOneServiceAsTemporaryAction(helper, sourceFile, myServiceName, nextDocker));
        }
      }

      // Existing configurations are passed first, then the new actions.
      return combineActions(knownsGroup, unknownsGroup);
    }

    @Nullable
    @Override
    public String getLineMarkerTooltip() {
      if (getActionIfTheOnly() == null) return null;
      // Says restart only when the service is DEPLOYED, matching the restart icon; FAILED and
      // unknown statuses get the up text.
      return myServiceStatus == ComposeServiceStatus.DEPLOYED
             ? DockerComposeBundle.message("ComposeFileRunLineMarkerProvider.ServiceLineMarkerInfo.restart.tooltip", myServiceName)
             : DockerComposeBundle.message("ComposeFileRunLineMarkerProvider.ServiceLineMarkerInfo.up.tooltip", myServiceName);
    }
  }

  private static class AllServicesLineMarkerInfo extends MostlySingleActionLineMarkerInfo {

    protected AllServicesLineMarkerInfo(@NotNull PsiElement psi) {
      // The icon is fixed and does not depend on service status.
      super(psi, AllIcons.RunConfigurations.TestState.Run_run);
    }

    @Override
    @Nullable
    protected ActionGroup computeAllActions(@NotNull DockerRunConfigurationCreator helper, @NotNull VirtualFile sourceFile) {
      // Only configurations that bring up every service of this file are offered here.
      final List<DockerRunConfig> foundConfigs =
        ContainerUtil.filter(DockerRunConfig.dockerConfigs(helper.getProject(), sourceFile, COMPOSE()), ComposeFileRunLineMarkerProvider::isForAllServices);
      final List<AnAction> knownsGroup = new LinkedList<>();
      final List<AnAction> unknownsGroup = new LinkedList<>();
      for (DockerRunConfig nextFound : foundConfigs) {
        knownsGroup.add(new RunExistingRunConfig(helper, nextFound));
      }
      final List<RemoteServer<DockerCloudConfiguration>> allAccounts = listAllDockerAccounts();
      if (allAccounts.isEmpty()) { // no docker -> configure one
        // With no server, a plain new compose configuration is offered for the whole file; it is
        // not narrowed to any service.
        final AnAction theOnlyAction = new ConfigureNewRunConfig(helper, sourceFile, COMPOSE(), /*docker*/null);
        theOnlyAction.getTemplatePresentation().setIcon(DockerIcons.Docker);
        unknownsGroup.add(theOnlyAction);
      }
      else {
        final List<RemoteServer<DockerCloudConfiguration>> remainingServers = allServersExceptKnowns(foundConfigs);
        for (RemoteServer<DockerCloudConfiguration> nextDocker : remainingServers) {
          // The plain temporary action is not restricted, so it brings up all services of the
          // file.
          unknownsGroup.add(new FireAsTemporaryRunConfigAction(helper, sourceFile, COMPOSE(), nextDocker));
        }
      }

      return combineActions(knownsGroup, unknownsGroup);
    }

    @Override
    @Nullable
    public String getLineMarkerTooltip() {
      // Tooltip is shown only when a click would run a single action.
      if (getActionIfTheOnly() == null) return null;
      return DockerComposeBundle.message("ComposeFileRunLineMarkerProvider.AllServicesLineMarkerInfo.tooltip");
    }
  }

  /**
   * Line marker for a service command line that is recognized by a remote debug
   * adapter factory, offering to debug the service.
   */
  private static class DebugLineMarkerInfo extends MostlySingleActionLineMarkerInfo {

    private final RemoteServerRequestAdapterFactory myFactory;
    private final String myServiceName;
    private final CommandLineAdjuster myAdjuster;
    private final String myBaseCommand;

    @Nullable
    static DebugLineMarkerInfo buildForCommandLine(@NotNull PsiElement psi, @NotNull String service, @NotNull String command) {
      final RemoteServerRequestAdapterFactory factory = RemoteServerRequestAdapterFactory.findAdapterFactory(command);
      if (factory == null) return null;
      final CommandLineAdjuster adjuster = factory.recognizeCommandLine(command);
      // A configuration type is required, because the debug configuration is created with that
      // type and CreateNewDebugRunConfigAction asserts it is non-null.
      if (adjuster == null || adjuster.getConfigurationType() == null) return null;
      // Without any Docker server there is no marker at all, unlike the service markers, which
      // still offer to configure one.
      if (listAllDockerAccounts().isEmpty()) return null;
      return new DebugLineMarkerInfo(psi, service, factory, adjuster, command);
    }

    private DebugLineMarkerInfo(@NotNull PsiElement psi,
                                @NotNull String serviceName,
                                @NotNull RemoteServerRequestAdapterFactory factory,
                                @NotNull CommandLineAdjuster adjuster,
                                @NotNull String baseCommand) {
      // The debug executor goes to the helper, so the existing debug configurations it runs start
      // under the debugger.
      super(psi, AllIcons.Actions.StartDebugger, DefaultDebugExecutor.getDebugExecutorInstance());
      myFactory = factory;
      myServiceName = serviceName;
      myAdjuster = adjuster;
      myBaseCommand = baseCommand;
    }

    @Override
    @Nullable
    protected ActionGroup computeAllActions(@NotNull DockerRunConfigurationCreator helper, @NotNull VirtualFile sourceFile) {
      final DefaultActionGroup result = new DefaultActionGroup();
      final List<RunnerAndConfigurationSettings> existings = findExistingDebugRunConfigs(helper, sourceFile);
      for (RunnerAndConfigurationSettings next : existings) {
        // Each existing configuration adds two actions, debug and edit, so even a single match
        // yields a popup rather than a direct click action.
        result.add(new DebugExistingRunConfigAction(helper, next));
        result.add(new EditExistingRunConfig(helper, next));
      }

      final RemoteServer<DockerCloudConfiguration> firstDocker = ContainerUtil.getFirstItem(listAllDockerAccounts());
      // A create action is offered only when no debug configuration matches yet and at least one
      // server is listed.
      if (firstDocker != null && existings.isEmpty()) {
        // reuse the first compose run config of this file, or create one lazily
        final List<DockerRunConfig> dockerRunConfigs = DockerRunConfig.dockerConfigs(helper.getProject(), sourceFile, COMPOSE());
        final Supplier<DockerRunConfig> dockerRunConfig;
        if (dockerRunConfigs.isEmpty()) {
          // The compose configuration is created and remembered only when the supplier is called
          // from the create action, not while the marker is being computed.
          dockerRunConfig = () -> {
            final RunnerAndConfigurationSettings config =
              helper.createConfiguration(COMPOSE(), sourceFile, firstDocker);
            helper.rememberConfiguration(config);
            // wrapIfDocker may return null, in which case the new debug task gets no target run
            // configuration.
            return DockerRunConfig.wrapIfDocker(config);
          };
        }
        else {
          // Reuses the first compose configuration of this file, whichever services it selects.
          dockerRunConfig = () -> ContainerUtil.getFirstItem(dockerRunConfigs);
        }
        result.add(new CreateNewDebugRunConfigAction(helper, myFactory, myServiceName, myAdjuster, myBaseCommand, dockerRunConfig));
      }

      return result;
    }

    private List<RunnerAndConfigurationSettings> findExistingDebugRunConfigs(@NotNull DockerRunConfigurationCreator helper,
                                                                             @NotNull VirtualFile sourceFile) {
      final ConfigurationType type = myAdjuster.getConfigurationType();
      // Without a configuration type there are no configurations to search, so the result is
      // empty.
      if (type == null) return Collections.emptyList();
      final RunManager runManager = RunManager.getInstance(helper.getProject());
      final List<RunnerAndConfigurationSettings> result = new LinkedList<>();
      for (RunnerAndConfigurationSettings next : runManager.getConfigurationSettingsList(type)) {
        final DockerBeforeRunTask task = findDockerBeforeRunTask(next.getConfiguration());
        // A configuration matches only if its single Docker before-run task targets this compose
        // file and includes this service.
        if (task != null
            && task.isForSourceFileAndType(sourceFile, COMPOSE())
            && task.isForComposeService(myServiceName)) {
          result.add(next);
        }
      }
      return result;
    }

    private static DockerBeforeRunTask findDockerBeforeRunTask(@NotNull RunConfiguration configuration) {
      final List<DockerBeforeRunTask> tasks = configuration.getBeforeRunTasks().stream()
        .map(task -> ObjectUtils.tryCast(task, DockerBeforeRunTask.class))
        .filter(Objects::nonNull)
        .collect(Collectors.toList());
      // Exactly one Docker before-run task is required; a configuration with none or with two is
      // treated as having none.
      return tasks.size() == 1 ? tasks.get(0) : null;
    }
  }

  private static class DebugExistingRunConfigAction extends RunConfigActionBase {
    private final RunnerAndConfigurationSettings myRunConfig;

    DebugExistingRunConfigAction(@NotNull DockerRunConfigurationCreator helper,
                                 @NotNull RunnerAndConfigurationSettings runConfig) {
      super(helper);
      myRunConfig = runConfig;

      getTemplatePresentation()
        .setText(DockerComposeBundle.messagePointer(
          "ComposeFileRunLineMarkerProvider.DebugExistingRunConfigAction.text",
          myRunConfig.getName()));
      getTemplatePresentation().setIcon(AllIcons.Actions.StartDebugger);
    }

    @Override
    public void actionPerformed(@NotNull final AnActionEvent e) {
      // Runs the existing configuration through the helper, which uses the executor of the marker
      // that created it.
      getHelper().executeConfiguration(myRunConfig);
    }
  }

  private static class CreateNewDebugRunConfigAction extends RunConfigActionBase {
    private final RemoteServerRequestAdapterFactory myAdapterFactory;
    private final String myServiceName;
    private final CommandLineAdjuster myAdjuster;
    private final String myBaseCommand;
    /**
     * Supplied lazily, so a compose configuration is created, if needed, only when this action
     * runs.
     */
    private final Supplier<? extends DockerRunConfig> myDockerRunConfig;

    CreateNewDebugRunConfigAction(@NotNull DockerRunConfigurationCreator helper,
                                  @NotNull RemoteServerRequestAdapterFactory factory,
                                  @NotNull String serviceName,
                                  @NotNull CommandLineAdjuster adjuster,
                                  @NotNull String baseCommand,
                                  @NotNull Supplier<? extends DockerRunConfig> dockerRunConfig) {
      super(helper);
      myAdapterFactory = factory;
      myServiceName = serviceName;
      myAdjuster = adjuster;
      myBaseCommand = baseCommand;
      myDockerRunConfig = dockerRunConfig;

      // buildForCommandLine already rejected adjusters without a type; the assert states that
      // requirement.
      final ConfigurationType type = myAdjuster.getConfigurationType();
      assert type != null;
      getTemplatePresentation().setText(DockerComposeBundle.messagePointer(
        "ComposeFileRunLineMarkerProvider.CreateNewDebugRunConfigAction.text", type.getDisplayName()));
      getTemplatePresentation().setIcon(AllIcons.Actions.StartDebugger);
    }

    @Override
    public void actionPerformed(@NotNull final AnActionEvent e) {
      final RunManager runManager = RunManager.getInstance(getProject());
      final ConfigurationType type = myAdjuster.getConfigurationType();
      assert type != null;
      // A unique name keeps the new configuration from clashing with existing ones of the same
      // type.
      final String name = chooseName(runManager, type);
      final RunnerAndConfigurationSettings hostRunConfig = runManager.createConfiguration(name, type.getClass());
      final DockerBeforeRunTaskProvider provider = DockerBeforeRunTaskProvider.getInstance(getProject());
      // The Docker before-run task is created for the new host configuration; the assert requires
      // the provider to support this type.
      final DockerBeforeRunTask task = provider.createTask(hostRunConfig.getConfiguration());
      assert task != null : "For run configuration type: " + type;

      // Binds the task's request to the host configuration through the adapter factory that
      // recognized the command.
      myAdapterFactory.bind(task.getRequest(), hostRunConfig.getConfiguration());
      // Calling this may create and remember a compose configuration through the supplier.
      task.setTargetRunConfig(getTargetRunConfig());
      // No custom command is set and the health check wait is turned off.
      task.setCustomCommand(null);
      task.setWaitForHealthCheck(false);
      // The Docker task goes after the host configuration's existing before-run tasks, and the
      // combined list is set back on it.
      List<BeforeRunTask<?>> tasks = new ArrayList<>(hostRunConfig.getConfiguration().getBeforeRunTasks());
      tasks.add(task);
      hostRunConfig.getConfiguration().setBeforeRunTasks(tasks);
      // The user can review the new configuration before it runs.
      getHelper().openForEditingAndExecute(
        hostRunConfig,
        DockerComposeBundle.message("ComposeFileRunLineMarkerProvider.CreateNewDebugRunConfigAction.dialogTitle", type.getDisplayName()));
    }

    @Nullable
    private DockerBeforeRunTask.TargetRunConfig getTargetRunConfig() {
      final DockerRunConfig wrapper = myDockerRunConfig.get();
      // A null wrapper leaves the task without a target run configuration.
      return wrapper == null ? null : new DockerBeforeRunTask.TargetComposeRunConfig(wrapper.getConfig(), myServiceName);
    }

    private static String chooseName(RunManager runManager, ConfigurationType type) {
      final Set<String> existingNames = runManager.getConfigurationsList(type).stream()
        .map(RunProfile::getName)
        .collect(Collectors.toSet());
      // Example: if the type's display name is "Remote", the base name is "Remote with compose";
      // if that name is already taken, the generator produces a different unused name.
      final String baseName = type.getDisplayName() + " with compose";
      return UniqueNameGenerator.generateUniqueName(baseName, "", "", name -> !existingNames.contains(name));
    }
  }

  /**
   * Listens for changes of docker runtimes and restarts the code analyzer of the project,
   * so that {@link ComposeFileRunLineMarkerProvider#getLineMarkerInfo(PsiElement)} is run again
   * and the markers, for instance of {@link ServiceLineMarkerInfo}, show the current status.
   */
  private static class Refresher implements DockerRuntimesManagerService.DockerRuntimesListener, Disposable {

    private final Project myProject;
    /**
     * Set to null on dispose, so the disconnect runs at most once.
     */
    private MessageBusConnection myBusConnection;

    Refresher(@NotNull Project project) {
      myProject = project;
      // Tied to the project's lifetime, so dispose runs when the project closes.
      Disposer.register(project, this);
      // The connection is on the application bus, not the project bus, so it has to be
      // disconnected explicitly in dispose.
      myBusConnection = ApplicationManager.getApplication().getMessageBus().connect();
      myBusConnection.subscribe(DockerRuntimesManagerService.DOCKER_RUNTIMES_MANAGER_TOPIC, this);
    }

    @Override
    public void dispose() {
      if (myBusConnection != null) {
        myBusConnection.disconnect();
        myBusConnection = null;
      }
    }

    @Override
    public void connectionChanged(@NotNull DockerRuntimesManagerService.DockerRuntimesManager manager, boolean nowConnected) {
      // Any connection change can change every service status, so analysis is restarted for the
      // whole project.
      restartDaemon();
    }

    @Override
    public void runtimesRefreshed(@NotNull DockerRuntimesManagerService.DockerRuntimesManager manager,
                                  @NotNull DockerRuntimesManagerService.DockerRuntimesListener.Delta delta) {
      // The delta is not inspected; every refresh restarts analysis.
      restartDaemon();
    }

    private void restartDaemon() {
      // Events come from the application bus and may arrive after the project is disposed, when
      // the analyzer must not be used.
      if (!myProject.isDisposed()) {
        DaemonCodeAnalyzer.getInstance(myProject).restart();
      }
    }
  }
}
