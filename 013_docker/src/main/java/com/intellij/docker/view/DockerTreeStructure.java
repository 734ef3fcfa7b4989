/*
 * Extends the remote servers tree so each Docker deployment node shows a tabbed panel holding logs
 * and editors for the container's properties, environment variables, port bindings and volume
 * bindings. Each deployment maps to one DeploymentContent kept in a map, so nodes recreated for
 * the same deployment reuse the same tabs. The container tabs are built lazily, only after the
 * node's component has been shown and the runtime reports a container id. Saving an editor sends
 * the new config to the runtime, marks the tabs for rebuilding, recomputes deployments and selects
 * the Log node of the deployment now holding the runtime's container id.
 */
package com.intellij.docker.view;

import com.intellij.docker.DockerApplicationRuntime;
import com.intellij.docker.DockerComposeDeploymentRuntime;
import com.intellij.docker.agent.settings.DockerAgentContainerConfig;
import com.intellij.ide.projectView.PresentationData;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.EmptyRunnable;
import com.intellij.openapi.util.Factory;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remoteServer.impl.runtime.log.DeploymentLogManagerImpl;
import com.intellij.remoteServer.impl.runtime.log.LoggingHandlerBase;
import com.intellij.remoteServer.impl.runtime.ui.RemoteServersViewContribution;
import com.intellij.remoteServer.impl.runtime.ui.tree.ServersTreeNodeSelector;
import com.intellij.remoteServer.impl.runtime.ui.tree.ServersTreeStructure;
import com.intellij.remoteServer.runtime.Deployment;
import com.intellij.remoteServer.runtime.ServerConnection;
import com.intellij.remoteServer.runtime.deployment.DeploymentRuntime;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentFactory;
import com.intellij.ui.content.ContentManager;
import com.intellij.ui.content.TabbedPaneContentUI;
import com.intellij.util.ObjectUtils;
import com.intellij.util.ParameterizedRunnable;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.UIUtil;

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
   * Stored on a tab's Content to record which logging handler the tab displays, so selectLog and
   * findAdditionalLogContent can find that tab again.
   */
  private static final Key<LoggingHandlerBase> ADDITIONAL_LOG_KEY = Key.create("ADDITIONAL_LOG");

  /**
   * Lets every node created for the same Deployment share one DeploymentContent; lookups rely on
   * the Deployment's equals and hashCode.
   */
  private final Map<Deployment, DeploymentContent> myDeployment2Content = new HashMap<Deployment, DeploymentContent>();

  public DockerTreeStructure(@NotNull Project project, @NotNull RemoteServersViewContribution contribution, @NotNull ServersTreeNodeSelector nodeSelector) {
    super(project, contribution, nodeSelector);
  }

  @Override
  protected AbstractTreeNode createDeploymentNode(ServerConnection<?> connection, RemoteServerNode serverNode, Deployment deployment) {
    return new DockerDeploymentNode(connection, serverNode, deployment);
  }

  public class DockerDeploymentNode extends DeploymentNodeImpl {
    private final DeploymentContent myContent;

    protected DockerDeploymentNode(@NotNull ServerConnection<?> connection, @NotNull RemoteServerNode serverNode, @NotNull Deployment value) {
      super(DockerTreeStructure.this, connection, serverNode, value);
      // getOrCreate returns the content already stored for this deployment or stores a new one, so
      // rebuilding the tree keeps existing tabs instead of creating duplicates.
      myContent = ContainerUtil.getOrCreate(myDeployment2Content, value, new Factory<DeploymentContent>() {
        @Override
        public DeploymentContent create() {
          return new DeploymentContent(value);
        }
      });

      // Both calls return early until the content has been shown and the container tabs exist. On
      // a first node they usually do nothing; on later rebuilds they catch up on a newly available
      // container or new log handlers.
      myContent.initContainer();
      myContent.updateLogs();
    }

    @Nullable
    @Override
    public JComponent getComponent() {
      // Showing the component is what sets myShown, which initContainer requires before it builds
      // any container tabs.
      myContent.show();
      return myContent.getManager().getComponent();
    }

    @NotNull
    @Override
    public Collection<? extends AbstractTreeNode> getChildren() {
      List<AbstractTreeNode> result = new ArrayList<AbstractTreeNode>();
      collectDeploymentChildren(result);
      return result;
    }

    /**
     * Only tabs carrying ADDITIONAL_LOG_KEY can match, including the main Log tab once updateLogs
     * has tagged it. The first tab whose handler name equals logName is selected; if none matches,
     * the selection is left unchanged.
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
      super.update(presentation);
      // For compose services the node shows the service name; any other runtime, or a null
      // runtime, keeps the text set by super.
      final DockerComposeDeploymentRuntime.ServiceRuntime serviceRuntime = ObjectUtils.tryCast(getDeployment().getRuntime(), DockerComposeDeploymentRuntime.ServiceRuntime.class);
      if (serviceRuntime != null)presentation.setPresentableText(serviceRuntime.getServiceName());
    }
  }

  /**
   * Owns the tab set for one deployment. myShown and myContainerInitialized together gate the lazy
   * build, and each Content field is kept so the next rebuild can remove the old tab.
   */
  private class DeploymentContent {
    private final ContentManager myManager;
    private final Deployment myDeployment;

    private boolean myShown = false;
    private boolean myContainerInitialized = false;

    private JPanel myLogPanel;
    private Content myLogContent;

    private Content myContainerPropsContent;
    private Content myEnvVarsContent;
    private Content myPortBindingContent;
    private Content myVolumeBindingContent;

    public DeploymentContent(Deployment deployment) {
      myDeployment = deployment;
      ContentFactory contentFactory = ContentFactory.SERVICE.getInstance();
      TabbedPaneContentUI contentUI = new TabbedPaneContentUI(SwingConstants.TOP);
      myManager = contentFactory.createContentManager(contentUI, false, doGetProject());

      DeploymentLogManagerImpl logManager = getLogManager();
      // The Deploy log tab is added once, at construction, and only when the main handler is
      // visible; doInitContainer does not remove it.
      if (logManager != null && logManager.isMainHandlerVisible()) {
        Content content = contentFactory.createContent(logManager.getMainLoggingHandler().getConsole().getComponent(), "Deploy log", true);
        myManager.addContent(content);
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
     * Only the first call sets myShown and tries initContainer. If the container was not ready
     * then, later show calls do nothing, and the retry comes from initContainer calls made by
     * newly created nodes.
     */
    public void show() {
      if (myShown) {
        return;
      }

      myShown = true;
      initContainer();
    }

    /**
     * The checks run in order: already built, not yet shown, no runtime, no container id; any of
     * these returns without building. The flag is set only after doInitContainer, so a missing
     * container leaves room for a later retry.
     */
    public void initContainer() {
      if (myContainerInitialized) {
        return;
      }

      if (!myShown) {
        return;
      }

      DockerApplicationRuntime applicationRuntime = getRuntime();
      if (applicationRuntime == null) {
        return;
      }

      String containerId = applicationRuntime.getContainerId();
      if (containerId == null) {
        return;
      }

      doInitContainer();

      myContainerInitialized = true;
    }

    private void doInitContainer() {
      // On a rebuild after a save, the old container tabs are disposed first so the new ones do
      // not pile up beside them. On the first build these fields are null and are skipped.
      removeOldContent(myLogContent);
      removeOldContent(myEnvVarsContent);
      removeOldContent(myPortBindingContent);
      removeOldContent(myVolumeBindingContent);
      removeOldContent(myContainerPropsContent);

      // The Log tab starts as an empty panel; updateLogs later puts the first handler named Log
      // into it.
      myLogPanel = new JPanel();
      myLogPanel.setLayout(new BorderLayout());
      myLogContent = myManager.getFactory().createContent(myLogPanel, "Log", true);
      myManager.addContent(myLogContent);

      final DockerApplicationRuntime applicationRuntime = getRuntime();

      applicationRuntime.showLog(doGetProject(), EmptyRunnable.getInstance());
      // inspect delivers the container config through a callback that may run off the UI thread,
      // so the editor tabs are built inside invokeLaterIfNeeded.
      applicationRuntime.inspect(new ParameterizedRunnable<DockerAgentContainerConfig>() {
        @Override
        public void run(final DockerAgentContainerConfig config) {
          UIUtil.invokeLaterIfNeeded(new Runnable() {
            @Override
            public void run() {
              // The editor tabs are added after Log in this order: properties, environment
              // variables, port bindings, volume bindings.
              myContainerPropsContent = new EditorContentCreator() {
                @Override
                protected DockerRuntimeEditorBase createEditor(ParameterizedRunnable<DockerAgentContainerConfig> callback) {
                  return new DockerPropertiesRuntimeEditor(config, applicationRuntime, callback);
                }
              }.createContent();

              myEnvVarsContent = new EditorContentCreator() {
                @Override
                protected DockerTableRuntimeEditor createEditor(ParameterizedRunnable<DockerAgentContainerConfig> callback) {
                  return new DockerEnvVarsRuntimeEditor(config, callback);
                }
              }.createContent();

              myPortBindingContent = new EditorContentCreator() {
                @Override
                protected DockerTableRuntimeEditor createEditor(ParameterizedRunnable<DockerAgentContainerConfig> callback) {
                  return new DockerPortBindingRuntimeEditor(config, callback);
                }
              }.createContent();

              myVolumeBindingContent = new EditorContentCreator() {
                @Override
                protected DockerTableRuntimeEditor createEditor(ParameterizedRunnable<DockerAgentContainerConfig> callback) {
                  return new DockerVolumeBindingsRuntimeEditor(config, callback);
                }
              }.createContent();
            }
          });
        }
      });
    }

    private void removeOldContent(Content content) {
      if (content != null) {
        myManager.removeFromSelection(content);
        myManager.removeContent(content, true);
      }
    }

    /**
     * Shared wiring for the editor tabs: a subclass only builds its editor, while this class
     * supplies the save callback and adds the resulting tab to the manager.
     */
    private abstract class EditorContentCreator {
      public Content createContent() {
        DockerRuntimeEditorBase editor = createEditor(new ParameterizedRunnable<DockerAgentContainerConfig>() {
          @Override
          public void run(final DockerAgentContainerConfig config) {
            // Once the runtime has applied the config, the flag is cleared so a later
            // initContainer rebuilds the tabs, and the tree is moved to the container's log.
            getRuntime().updateContainer(config, new Runnable() {
              @Override
              public void run() {
                myContainerInitialized = false;
                selectContainerLog();
              }
            });
          }
        });

        Content result = myManager.getFactory().createContent(editor.getMainPanel(), editor.getName(), true);
        myManager.addContent(result);
        return result;
      }

      protected abstract DockerRuntimeEditorBase createEditor(ParameterizedRunnable<DockerAgentContainerConfig> callback);
    }

    /**
     * After the deployments are recomputed, reads the runtime's current container id and selects
     * the Log node of every deployment whose container id matches. StringUtil.equals treats two
     * nulls as equal.
     */
    private void selectContainerLog() {
      final ServerConnection<?> connection = myDeployment.getConnection();
      connection.computeDeployments(new Runnable() {
        @Override
        public void run() {
          UIUtil.invokeLaterIfNeeded(new Runnable() {
            @Override
            public void run() {
              String newContainerId = getRuntime().getContainerId();

              ServerConnection<?> connection = myDeployment.getConnection();
              List<Deployment> newDeployments = connection.getDeployments();
              for (Deployment newDeployment : newDeployments) {
                DeploymentRuntime newDeploymentRuntime = newDeployment.getRuntime();
                if (newDeploymentRuntime != null) {
                  // The cast requires every deployment on this connection with a non-null runtime
                  // to have a Docker application runtime.
                  String newDeploymentContainerId = ((DockerApplicationRuntime)newDeploymentRuntime).getContainerId();
                  if (StringUtil.equals(newDeploymentContainerId, newContainerId)) {
                    DockerTreeStructure.this.getNodeSelector().select(connection, newDeployment.getName(), "Log");
                  }
                }
              }
            }
          });
        }
      });
    }

    public void updateLogs() {
      DeploymentLogManagerImpl logManager = getLogManager();
      // Returns early until the container tabs exist, because myLogPanel and myLogContent are only
      // created in doInitContainer.
      if (logManager == null || !myContainerInitialized) {
        return;
      }

      // For example, handlers Log, Log and Events give the first Log the main panel and separate
      // tabs to the second Log and Events. On later calls the first Log fails the empty-panel test
      // and is found again through its key, so no duplicate tab is created.
      for (LoggingHandlerBase loggingHandler : logManager.getAdditionalLoggingHandlers()) {
        // the first "Log" handler goes into the main log tab, all others get their own tab
        if (!StringUtil.equals("Log", loggingHandler.getPresentableName()) || myLogPanel.getComponentCount() != 0) {
          Content content = findAdditionalLogContent(loggingHandler);
          if (content == null) {
            content = myManager.getFactory().createContent(loggingHandler.getComponent(), loggingHandler.getPresentableName(), true);
            content.putUserData(ADDITIONAL_LOG_KEY, loggingHandler);
            myManager.addContent(content);
          }
        }
        else {
          myLogPanel.add(loggingHandler.getComponent());
          // Tagging the main Log tab lets selectLog find it by name and lets
          // findAdditionalLogContent match it on the next updateLogs.
          myLogContent.putUserData(ADDITIONAL_LOG_KEY, loggingHandler);
        }
      }
    }

    private Content findAdditionalLogContent(LoggingHandlerBase loggingHandler) {
      for (Content content : myManager.getContents()) {
        LoggingHandlerBase additionalLog = content.getUserData(ADDITIONAL_LOG_KEY);
        // Compares by identity, so a new handler object with the same name gets its own tab.
        if (additionalLog == loggingHandler) {
          return content;
        }
      }
      return null;
    }
  }
}
