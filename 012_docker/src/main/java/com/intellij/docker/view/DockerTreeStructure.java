/*
 * Extends the servers tree so that each Docker deployment node opens a tabbed panel of logs and
 * container or image editors. A map keyed by Deployment keeps one DeploymentContent per
 * deployment, so nodes rebuilt for the same deployment reuse the same tabs and flags. Tabs are
 * built lazily: initContent does nothing until show has run from getComponent, then builds
 * container tabs when the runtime has a container id, or a single image tab when only an image id
 * exists. updateLogs attaches the runtime's additional logging handlers, tagging each tab with
 * ADDITIONAL_LOG_KEY so selectLog and the tab listener can find the handler behind a tab.
 */
package com.intellij.docker.view;

import com.intellij.docker.DockerApplicationRuntime;
import com.intellij.docker.DockerComposeDeploymentRuntime;
import com.intellij.docker.agent.settings.DockerAgentContainerConfig;
import com.intellij.ide.projectView.PresentationData;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.EmptyRunnable;
import com.intellij.openapi.util.Factory;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remoteServer.impl.runtime.log.DeploymentLogManagerImpl;
import com.intellij.remoteServer.impl.runtime.log.LoggingHandlerBase;
import com.intellij.remoteServer.impl.runtime.log.TerminalHandlerBase;
import com.intellij.remoteServer.impl.runtime.ui.RemoteServersViewContribution;
import com.intellij.remoteServer.impl.runtime.ui.tree.ServersTreeNodeSelector;
import com.intellij.remoteServer.impl.runtime.ui.tree.ServersTreeStructure;
import com.intellij.remoteServer.runtime.Deployment;
import com.intellij.remoteServer.runtime.ServerConnection;
import com.intellij.remoteServer.runtime.deployment.DeploymentRuntime;
import com.intellij.remoteServer.runtime.deployment.DeploymentStatus;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentFactory;
import com.intellij.ui.content.ContentManager;
import com.intellij.ui.content.ContentManagerAdapter;
import com.intellij.ui.content.ContentManagerEvent;
import com.intellij.ui.content.TabbedPaneContentUI;
import com.intellij.ui.content.impl.ContentManagerImpl;
import com.intellij.util.ObjectUtils;
import com.intellij.util.ParameterizedRunnable;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.UIUtil;

import icons.DockerIcons;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DockerTreeStructure extends ServersTreeStructure {
  /**
   * Filled from the DockerDeploymentNode constructor through getOrCreate; a later node for an
   * equal Deployment key receives the existing DeploymentContent instead of a new one.
   */
  private final Map<Deployment, DeploymentContent> myDeployment2Content = new HashMap<>();

  public DockerTreeStructure(@NotNull Project project,
                             @NotNull RemoteServersViewContribution contribution,
                             @NotNull ServersTreeNodeSelector nodeSelector) {
    super(project, contribution, nodeSelector);
  }

  /**
   * Returns a DockerDeploymentNode, which links the deployment to its shared DeploymentContent.
   */
  protected AbstractTreeNode createDeploymentNode(ServerConnection<?> connection, RemoteServerNode serverNode, Deployment deployment) {
    return new DockerDeploymentNode(connection, serverNode, deployment);
  }

  /**
   * Releases the logging handler stored on a tab when that tab leaves the manager.
   */
  private class DockerTabContentListener extends ContentManagerAdapter {
    @Override
    public void contentRemoved(ContentManagerEvent event) {
      Content content = event.getContent();
      LoggingHandlerBase loggingHandler = content.getUserData(ADDITIONAL_LOG_KEY);
      // A terminal handler is closed whether or not the tab is closeable; disposal below happens
      // only for closeable tabs, so the Log tab, set non-closeable at creation, keeps its handler
      // undisposed.
      final TerminalHandlerBase terminalHandler = ObjectUtils.tryCast(loggingHandler, TerminalHandlerBase.class);
      if (terminalHandler != null) {
        terminalHandler.close();
      }
      if (loggingHandler != null && content.isCloseable()) {
        Disposer.dispose(loggingHandler);
      }
    }
  }

  /**
   * User-data key linking a tab to the LoggingHandlerBase shown in it; read by the tab listener,
   * findAdditionalLogContent and selectLog.
   */
  private static final Key<LoggingHandlerBase> ADDITIONAL_LOG_KEY = Key.create("ADDITIONAL_LOG");

  /**
   * Per-deployment tab set. myShown records that the view was requested once; myContentInitialized
   * records that container or image tabs exist, and is cleared after a container update so the
   * next initContent call rebuilds them.
   */
  private class DeploymentContent {

    private final ContentManager myManager;
    private final Deployment myDeployment;
    private boolean myShown = false;
    private boolean myContentInitialized = false;

    private JPanel myLogPanel;
    private Content myLogContent;
    private Content myContainerPropsContent;
    private Content myImagePropsContent;
    private Content myEnvVarsContent;
    private Content myPortBindingContent;
    private Content myVolumeBindingContent;

    public DeploymentContent(final Deployment deployment) {
      myDeployment = deployment;
      final ContentFactory contentFactory = ContentFactory.SERVICE.getInstance();
      final TabbedPaneContentUI contentUI = new TabbedPaneContentUI(SwingConstants.TOP);
      myManager = new ContentManagerImpl(contentUI, true, doGetProject()) {
        @Override
        public boolean canCloseAllContents() {
          return false;
        }
      };
      myManager.addContentManagerListener(new DockerTabContentListener());

      DeploymentLogManagerImpl logManager = getLogManager();
      // The deploy log tab is added only when the log manager exists and reports its main handler
      // visible, and it cannot be closed.
      if (logManager != null && logManager.isMainHandlerVisible()) {
        final Content logContent = contentFactory.createContent(logManager.getMainLoggingHandler().getConsole().getComponent(),
                                                                "Deploy log", true);
        logContent.setCloseable(false);
        myManager.addContent(logContent);
      }
    }

    public ContentManager getManager() {
      return myManager;
    }

    private DeploymentLogManagerImpl getLogManager() {
      return (DeploymentLogManagerImpl)myDeployment.getConnection().getLogManager(myDeployment);

    }

    private DockerApplicationRuntime getRuntime() {
      return (DockerApplicationRuntime)myDeployment.getRuntime();
    }

    /**
     * Only the first call sets myShown and triggers initContent; later calls return at once.
     */
    public void show() {
      if (myShown) {
        return;
      }
      myShown = true;
      initContent();
    }

    public void initContent() {
      // Returns early until show has run, so the node constructor's call builds nothing for a
      // deployment never displayed; after a successful build further calls do nothing until the
      // flag is cleared.
      if (myContentInitialized || !myShown) {
        return;
      }
      DockerApplicationRuntime applicationRuntime = getRuntime();
      if (applicationRuntime == null) {
        return;
      }
      // A container id takes precedence, so a runtime with both ids gets container tabs only. When
      // neither id is set the flag stays false and a later call retries.
      if (applicationRuntime.getContainerId() != null) {
        doInitContainerContent();
        myContentInitialized = true;
      }
      else if (applicationRuntime.getImageId() != null) {
        doInitImageContent();
        myContentInitialized = true;
      }
    }

    private void doInitContainerContent() {
      // Clears tabs from an earlier build before recreating them; on the first build these fields
      // are null and removeOldContent skips them.
      removeOldContent(myLogContent);
      removeOldContent(myEnvVarsContent);
      removeOldContent(myPortBindingContent);
      removeOldContent(myVolumeBindingContent);
      removeOldContent(myContainerPropsContent);

      // Empty panel for the container log; updateLogs fills it with the handler named "Log" only
      // while the panel has no child component.
      myLogPanel = new JPanel();
      myLogPanel.setLayout(new BorderLayout());
      myLogContent = myManager.getFactory().createContent(myLogPanel, "Log", true);
      myLogContent.setCloseable(false);
      myManager.addContent(myLogContent);

      DockerApplicationRuntime applicationRuntime = getRuntime();
      // The completion callback does nothing; the panel is filled later by updateLogs.
      applicationRuntime.showLog(doGetProject(), EmptyRunnable.getInstance());

      // inspect hands the config back through a callback, so tab creation is wrapped in
      // invokeLaterIfNeeded to run on the UI thread, after the Log tab was added.
      applicationRuntime.inspect(containerConfig -> {
        DockerAgentContainerConfig config = (DockerAgentContainerConfig)containerConfig;

        UIUtil.invokeLaterIfNeeded(() -> {
          myContainerPropsContent = new EditorContentCreator() {
            @Override
            protected DockerRuntimeEditorBase createEditor(ParameterizedRunnable<DockerAgentContainerConfig> appConfigRunnable) {
              return new DockerPropertiesRuntimeEditor(config, applicationRuntime, appConfigRunnable);
            }
          }.createContent();
          myEnvVarsContent = new EditorContentCreator() {
            @Override
            protected DockerTableRuntimeEditor createEditor(ParameterizedRunnable<DockerAgentContainerConfig> appConfigRunnable) {
              return new DockerEnvVarsRuntimeEditor(config, appConfigRunnable);
            }
          }.createContent();

          myPortBindingContent = new EditorContentCreator() {
            @Override
            protected DockerTableRuntimeEditor createEditor(ParameterizedRunnable<DockerAgentContainerConfig> appConfigRunnable) {
              //noinspection unchecked
              return new DockerPortBindingRuntimeEditor(config, appConfigRunnable);
            }
          }.createContent();

          myVolumeBindingContent = new EditorContentCreator() {
            @Override
            protected DockerTableRuntimeEditor createEditor(ParameterizedRunnable<DockerAgentContainerConfig> appConfigRunnable) {
              //noinspection unchecked
              return new DockerVolumeBindingsRuntimeEditor(config, appConfigRunnable, myDeployment.getConnection().getServer());
            }
          }.createContent();
        });
      });
    }

    /**
     * Template for an editor tab: subclasses build the editor, and createContent wires its save
     * action to updateContainer and adds a non-closeable tab titled with the editor's name.
     */
    private abstract class EditorContentCreator {

      public Content createContent() {
        // Saving an edited config calls updateContainer; its callback clears myContentInitialized
        // so the tabs can be rebuilt, then moves selection to the matching deployment's Log.
        DockerRuntimeEditorBase editor = createEditor(config ->
                                                        getRuntime().updateContainer(config,
                                                                                     () -> {
                                                                                       myContentInitialized = false;
                                                                                       selectContainerLog();
                                                                                     }));


        Content content = myManager.getFactory().createContent(editor.getMainPanel(), editor.getName(), true);
        content.setCloseable(false);
        myManager.addContent(content);
        return content;
      }

      protected abstract DockerRuntimeEditorBase createEditor(ParameterizedRunnable<DockerAgentContainerConfig> appConfigRunnable);
    }

    /**
     * Skips null so callers can pass fields not yet built; the true argument asks the manager to
     * dispose the removed content.
     */
    private void removeOldContent(Content content) {
      if (content != null) {
        myManager.removeFromSelection(content);
        myManager.removeContent(content, true);
      }
    }

    /**
     * Recomputes the connection's deployments, then on the UI thread selects the "Log" node of
     * each deployment whose runtime reports the same container id as this one now does.
     */
    private void selectContainerLog() {
      ServerConnection<?> connection = myDeployment.getConnection();
      connection.computeDeployments(() -> {
        UIUtil.invokeLaterIfNeeded(() -> {
          String newContainerId = getRuntime().getContainerId();
          ServerConnection<?> connection1 = myDeployment.getConnection();
          for (Deployment newDeployment : connection1.getDeployments()) {
            DeploymentRuntime newDeploymentRuntime = newDeployment.getRuntime();
            if (newDeploymentRuntime != null) {
              String deploymentContainerId = ((DockerApplicationRuntime)newDeploymentRuntime).getContainerId();
              // StringUtil.equals treats two nulls as equal, so a null container id matches every
              // deployment whose runtime also has none.
              if (StringUtil.equals(deploymentContainerId, newContainerId)) {
                getNodeSelector().select(connection1, newDeployment.getName(), "Log");
              }
            }
          }
        });
      });
    }

    /**
     * Image-only deployments get one properties tab; its editor receives a null config and null
     * callback rather than the save runnable createContent offers.
     */
    private void doInitImageContent() {
      removeOldContent(myImagePropsContent);
      myImagePropsContent = new EditorContentCreator() {
        @Override
        protected DockerRuntimeEditorBase createEditor(ParameterizedRunnable<DockerAgentContainerConfig> appConfigRunnable) {
          return new DockerPropertiesRuntimeEditor(null, getRuntime(), null);
        }
      }.createContent();
    }

    /**
     * Turns additional logging handlers into tabs, and does nothing until container or image tabs
     * exist. Repeated calls add only handlers that have no tab yet.
     */
    public void updateLogs() {
      DeploymentLogManagerImpl logManager = getLogManager();
      if (logManager == null || !myContentInitialized) {
        return;
      }

      for (LoggingHandlerBase loggingHandler : logManager.getAdditionalLoggingHandlers()) {
        // Example: handlers "Log" and "Build" with an empty panel: "Log" goes into the panel and
        // tags the Log tab, "Build" gets a new tab. On the next call the panel is full, so "Log"
        // takes the else branch, findAdditionalLogContent finds the tagged Log tab, and nothing is
        // added.
        if (StringUtil.equals("Log", loggingHandler.getPresentableName()) && myLogPanel.getComponentCount() == 0) {
          myLogPanel.add(loggingHandler.getComponent());
          myLogContent.putUserData(ADDITIONAL_LOG_KEY, loggingHandler);
        }
        else {
          Content loggingHandlerContent = findAdditionalLogContent(loggingHandler);
          // A disposed handler gets no tab, so a handler whose tab was closed and disposed by the
          // listener is not brought back.
          if (loggingHandlerContent == null && !Disposer.isDisposed(loggingHandler)) {
            Content additionalContent = myManager.getFactory()
              .createContent(loggingHandler.getComponent(), loggingHandler.getPresentableName(), true);
            additionalContent.putUserData(ADDITIONAL_LOG_KEY, loggingHandler);
            myManager.addContent(additionalContent);
          }
        }
      }
    }

    /**
     * Compares by identity: returns the first tab whose stored handler is this exact object, or
     * null.
     */
    private Content findAdditionalLogContent(LoggingHandlerBase loggingHandler) {
      for (Content content : myManager.getContents()) {
        LoggingHandlerBase handler = content.getUserData(ADDITIONAL_LOG_KEY);
        if (handler == loggingHandler) {
          return content;
        }
      }
      return null;
    }
  }

  /**
   * Tree node for one deployment; its content comes from myDeployment2Content, so rebuilding nodes
   * keeps tabs, flags and selection state.
   */
  public class DockerDeploymentNode extends ServersTreeStructure.DeploymentNodeImpl {

    private final DeploymentContent myContent;

    protected DockerDeploymentNode(@NotNull ServerConnection<?> connection, @NotNull RemoteServerNode serverNode, @NotNull Deployment value) {
      super(DockerTreeStructure.this, connection, serverNode, value);

      // Reuses any existing content for this deployment; initContent then builds only if the
      // content was shown and is not initialized, and updateLogs adds handlers that appeared since
      // the last node was built.
      myContent = ContainerUtil.getOrCreate(myDeployment2Content, value,
                                            new Factory<DeploymentContent>() {
                                              public DeploymentContent create() {
                                                return new DeploymentContent(value);
                                              }
                                            });
      myContent.initContent();
      myContent.updateLogs();
    }

    @Nullable
    public JComponent getComponent() {
      // Opening the node's view marks the content shown and performs the deferred first build
      // before the manager's component is returned.
      myContent.show();
      return myContent.getManager().getComponent();
    }

    @NotNull
    public Collection<? extends AbstractTreeNode> getChildren() {
      List<AbstractTreeNode> result = new ArrayList<>();
      collectDeploymentChildren(result);
      return result;
    }

    /**
     * Selects the first tab whose stored handler has exactly this presentable name; when no tab
     * matches, the selection is left unchanged.
     */
    public void selectLog(String logName) {
      ContentManager contentManager = myContent.getManager();
      for (Content content : contentManager.getContents()) {
        LoggingHandlerBase additionalLog = content.getUserData(ADDITIONAL_LOG_KEY);
        if (additionalLog != null && StringUtil.equals(additionalLog.getPresentableName(), logName)) {
          contentManager.setSelectedContent(content);
          return;
        }
      }
    }

    @Override
    protected void update(PresentationData presentation) {
      // Base presentation first; then DEPLOYED deployments get the running-container icon, and for
      // a compose service the service name replaces the text set by the base class.
      super.update(presentation);
      Deployment deployment = getDeployment();
      if (deployment.getStatus() == DeploymentStatus.DEPLOYED) {
        presentation.setIcon(DockerIcons.SingleRunningContainer);
      }
      DockerComposeDeploymentRuntime.ServiceRuntime serviceRuntime = ObjectUtils.tryCast(deployment.getRuntime(),
                                                                                         DockerComposeDeploymentRuntime.ServiceRuntime.class);
      if (serviceRuntime != null) {
        presentation.setPresentableText(serviceRuntime.getServiceName());
      }
    }

  }
}
