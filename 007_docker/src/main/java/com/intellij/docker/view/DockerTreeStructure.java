/*
 * Builds the Docker version of the remote-servers tree, in which each deployment node shows a
 * tabbed panel of deploy log, container log, attached console, other log handlers, configuration
 * editors and a file browser. DockerTreeStructure keeps one DeploymentContent per Deployment in a
 * lazily filled map and passes the map's getter to every DockerDeploymentNode, so a rebuilt node
 * reuses the same tabs. Calling a node's getComponent marks its content as shown, and only then
 * can initContent build container or image tabs, once the runtime reports an id. updateLogs then
 * spreads the log manager's additional handlers over the tabs by presentable name. Saving an
 * editor updates the container, clears the initialized flag and moves the selection to the new
 * container's log.
 */
package com.intellij.docker.view;

import com.intellij.docker.DockerDeploymentStatus;
import com.intellij.docker.agent.settings.DockerAgentContainerConfig;
import com.intellij.docker.i18n.DockerBundle;
import com.intellij.docker.runtimes.ComposeServiceRuntime;
import com.intellij.docker.runtimes.DockerApplicationRuntime;
import com.intellij.docker.runtimes.DockerDeploymentRuntime;
import com.intellij.ide.projectView.PresentationData;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.EmptyRunnable;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remoteServer.impl.runtime.deployment.LocalDeploymentImpl;
import com.intellij.remoteServer.impl.runtime.log.DeploymentLogManagerImpl;
import com.intellij.remoteServer.impl.runtime.log.LoggingHandlerBase;
import com.intellij.remoteServer.impl.runtime.log.LoggingHandlerImpl;
import com.intellij.remoteServer.impl.runtime.log.TerminalHandlerBase;
import com.intellij.remoteServer.impl.runtime.ui.RemoteServersViewContribution;
import com.intellij.remoteServer.impl.runtime.ui.tree.ServersTreeNodeSelector;
import com.intellij.remoteServer.impl.runtime.ui.tree.ServersTreeStructure;
import com.intellij.remoteServer.runtime.Deployment;
import com.intellij.remoteServer.runtime.ServerConnection;
import com.intellij.remoteServer.runtime.deployment.DeploymentLogManager;
import com.intellij.remoteServer.runtime.deployment.DeploymentStatus;
import com.intellij.ui.components.JBPanelWithEmptyText;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentFactory;
import com.intellij.ui.content.ContentManager;
import com.intellij.ui.content.ContentManagerAdapter;
import com.intellij.ui.content.ContentManagerEvent;
import com.intellij.ui.content.TabbedPaneContentUI;
import com.intellij.ui.content.impl.ContentManagerImpl;
import com.intellij.util.ObjectUtils;
import com.intellij.util.concurrency.EdtExecutorService;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.FactoryMap;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.UIUtil;

import icons.DockerIcons;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DockerTreeStructure extends ServersTreeStructure {

    private static final Logger LOG = Logger.getInstance(DockerTreeStructure.class);
    /**
     * Key under which a tab stores the LoggingHandlerBase it displays; findExistingContent,
     * withHandlerName, selectLog and the tab listener read it to map tabs back to handlers.
     */
    private static final Key<LoggingHandlerBase> ADDITIONAL_LOG_KEY = Key.create("ADDITIONAL_LOG");
    /**
     * FactoryMap creates a DeploymentContent on the first get for a deployment, while containsKey
     * does not create one, so createDeploymentNode refreshes only contents that already exist.
     */
    private final Map<Deployment, DeploymentContent> myDeployment2Content =
        FactoryMap.create(deployment -> new DeploymentContent(doGetProject(), deployment, getNodeSelector()));

    public DockerTreeStructure(@NotNull Project project,
                               @NotNull RemoteServersViewContribution contribution,
                               @NotNull ServersTreeNodeSelector nodeSelector) {
        super(project, contribution, nodeSelector);
    }

    /**
     * Before each new node is made, an existing content is refreshed: initContent retries if no
     * container or image id was known earlier, and updateLogs picks up handlers added since. The
     * node receives this method as its child producer and the map getter as its content provider,
     * so nested nodes for the same deployment share one DeploymentContent.
     */
    protected AbstractTreeNode createDeploymentNode(ServerConnection<?> connection, RemoteServerNode serverNode, Deployment deployment) {
        if (myDeployment2Content.containsKey(deployment)) {
            DeploymentContent content = myDeployment2Content.get(deployment);
            content.initContent();
            content.updateLogs();
        }
        return new DockerDeploymentNode(
            doGetProject(), connection, serverNode, deployment,
            this::createDeploymentNode,
            myDeployment2Content::get
        );
    }

    @FunctionalInterface
    interface DeploymentContentProvider {
        DeploymentContent getDeploymentContent(@NotNull Deployment deployment);
    }

    /**
     * Owns the tab manager for one deployment and every tab shown in it. myShown becomes true once
     * the node's panel is requested. myContentInitialized becomes true after the runtime tabs are
     * built, and an editor save clears it so the tabs are built again for the updated container.
     */
    static class DeploymentContent {
        private static final String LOG_TOOLBAR_PLACE = "DockerDeploymentContentLogConsole#Toolbar";

        private final Project myProject;
        private final ContentManager myManager;
        private final Deployment myDeployment;
        private final ServersTreeNodeSelector myNodeSelector;
        private boolean myShown = false;
        private boolean myContentInitialized = false;
        /**
         * Holds the current log handler's component in CENTER and its toolbar in EAST; it stays
         * null until initLogPanel runs, which happens only for deployments with a container id.
         */
        private JPanel myLogPanel;
        private JComponent myLogToolbar;
        private Content myLogContent;
        private Content myContainerPropsContent;
        private Content myImagePropsContent;
        private Content myEnvVarsContent;
        private Content myPortBindingContent;
        private Content myVolumeBindingContent;
        private Content myContainerBrowserContent;
        private DockerContainerBrowser myContainerBrowser;

        DeploymentContent(@NotNull Project project, @NotNull Deployment deployment, @NotNull ServersTreeNodeSelector nodeSelector) {
            myProject = project;
            myDeployment = deployment;
            myNodeSelector = nodeSelector;
            if (LOG.isTraceEnabled()) LOG.trace(this + ":<init>, project: " + project);
            ContentFactory contentFactory = ContentFactory.SERVICE.getInstance();
            TabbedPaneContentUI contentUI = new TabbedPaneContentUI(SwingConstants.TOP);
            // Refusing to close all contents keeps the tab set intact; the deploy log, log and
            // editor tabs are also individually non-closeable.
            myManager = new ContentManagerImpl(contentUI, true, myProject) {
                @Override
                public boolean canCloseAllContents() {
                    // disallow closing console
                    return false;
                }
            };
            // The cast requires the deployment's log manager to be a DeploymentLogManagerImpl; any
            // other type fails here with a ClassCastException.
            DeploymentLogManagerImpl logManager = (DeploymentLogManagerImpl)deployment.getOrCreateLogManager(myProject);
            // The listener closes terminals and disposes closeable handler tabs when they are
            // removed, and it forwards selection events so the container browser can be created
            // lazily.
            myManager.addContentManagerListener(new DockerTabContentListener(logManager));
            // The deploy log tab is added only when the log manager reports its main handler as
            // visible.
            if (logManager.isMainHandlerVisible()) {
                Content content = contentFactory.createContent(logManager.getMainLoggingHandler().getConsole().getComponent(), "Deploy Log", true);
                content.setCloseable(false);
                myManager.addContent(content);
            }
        }

        @Override
        public String toString() {
            // The identity hash tells apart trace lines from different instances that wrap equal
            // deployments.
            return getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(this)) + ": " + myDeployment;
        }

        private ContentManager getManager() {
            return myManager;
        }

        private DockerApplicationRuntime getRuntime() {
            // Returns null when the deployment has no runtime or when its runtime is not a
            // DockerApplicationRuntime; initContent and onEditorSave then return early.
            return ObjectUtils.tryCast(myDeployment.getRuntime(), DockerApplicationRuntime.class);
        }

        /**
         * Runs from the node's getComponent; the flag set here gates initContent, so runtime tabs
         * are built only for deployments whose panel has actually been requested.
         */
        private void show() {
            if (myShown) return;
            myShown = true;
            initContent();
        }

        /**
         * Builds the runtime tabs once per initialization cycle, and a container id takes
         * precedence over an image id. With neither id, the flag stays false and a later call from
         * createDeploymentNode or getContent tries again.
         */
        void initContent() {
            if (myContentInitialized || !myShown) return;
            DockerApplicationRuntime applicationRuntime = getRuntime();
            if (applicationRuntime == null) return;

            if (applicationRuntime.getContainerId() != null) {
                doInitContainerContent();
                myContentInitialized = true;
            }
            else if (applicationRuntime.getImageId() != null) {
                doInitImageContent();
                myContentInitialized = true;
            }
        }

        /**
         * The log tab is non-closeable and is selected as soon as it is added, so it is the first
         * tab the user sees for a container.
         */
        private void initLogPanel() {
            myLogPanel = new JPanel();
            myLogPanel.setLayout(new BorderLayout());
            myLogContent = myManager.getFactory().createContent(myLogPanel, "Log", true);
            myLogContent.setCloseable(false);
            myManager.addContent(myLogContent);
            myManager.setSelectedContent(myLogContent, true);
        }

        /**
         * Tabs from an earlier cycle (after an editor save cleared the flag) are removed first so
         * that a rebuild does not duplicate them. The browser reference is cleared so that
         * updateBrowser creates a new browser inside the new browser tab.
         */
        private void doInitContainerContent() {
            removeOldContent(myLogContent);
            removeOldContent(myEnvVarsContent);
            removeOldContent(myPortBindingContent);
            removeOldContent(myVolumeBindingContent);
            removeOldContent(myContainerPropsContent);
            removeOldContent(myContainerBrowserContent);
            myContainerBrowserContent = null;
            myContainerBrowser = null;

            initLogPanel();
            DockerApplicationRuntime applicationRuntime = getRuntime();
            // Asks the runtime to open a log stream; the handler it produces is placed into
            // myLogPanel by a later updateLogs call.
            applicationRuntime.showLog(myProject, EmptyRunnable.getInstance());

            // The inspect result arrives asynchronously. The editor tabs are created on the EDT
            // through EdtExecutorService, and failures go to the runtime's reportError. Tabs are
            // added in this order after the log tab: properties, environment variables, port
            // bindings, volume bindings, then the container browser.
            applicationRuntime
                .promiseInspect()
                .thenAcceptAsync(
                    config -> {
                        myContainerPropsContent = new EditorContentCreator() {
                            @Override
                            protected DockerRuntimeEditorBase createEditor(DockerRuntimeEditorBase.ConfigApplier onSave) {
                                return new DockerPropertiesRuntimeEditor(config, applicationRuntime, onSave);
                            }
                        }.createContent();

                        myEnvVarsContent = new EditorContentCreator() {
                            @Override
                            protected DockerTableRuntimeEditor createEditor(DockerRuntimeEditorBase.ConfigApplier onSave) {
                                return new DockerEnvVarsRuntimeEditor(config, onSave);
                            }
                        }.createContent();

                        myPortBindingContent = new EditorContentCreator() {
                            @Override
                            protected DockerTableRuntimeEditor createEditor(DockerRuntimeEditorBase.ConfigApplier onSave) {
                                return new DockerPortBindingRuntimeEditor<>(config, onSave);
                            }
                        }.createContent();

                        myVolumeBindingContent = new EditorContentCreator() {
                            @Override
                            protected DockerTableRuntimeEditor createEditor(DockerRuntimeEditorBase.ConfigApplier onSave) {
                                return new DockerVolumeBindingsRuntimeEditor<>(
                                    config, onSave, myDeployment.getConnection().getServer());
                            }
                        }.createContent();

                        // The browser tab starts as an empty panel with placeholder text;
                        // updateBrowser adds the DockerContainerBrowser only when the tab is
                        // selected and the deployment is DEPLOYED.
                        myContainerBrowserContent = myManager.getFactory().createContent(
                            new JBPanelWithEmptyText(new BorderLayout()).
                                withEmptyText(DockerBundle.getText("DockerTreeStructure.DeploymentContent.containerBrowser.emptyText")).
                                withBorder(JBUI.Borders.empty()),
                            DockerBundle.getText("DockerTreeStructure.DeploymentContent.containerBrowser.displayName"), true
                        );
                        myContainerBrowserContent.setCloseable(false);
                        myManager.addContent(myContainerBrowserContent);
                    },
                    EdtExecutorService.getInstance()
                )
                .exceptionally(applicationRuntime::reportError);
        }

        /**
         * Null is skipped so the first cycle, when no tabs exist yet, works. The tab is dropped
         * from the selection before it is removed and disposed.
         */
        private void removeOldContent(Content content) {
            if (content != null) {
                myManager.removeFromSelection(content);
                myManager.removeContent(content, true);
            }
        }

        /**
         * An update can give the container a new id. computeDeployments refreshes the connection's
         * list, and on the EDT the loop finds the deployment whose runtime reports this runtime's
         * container id and selects its "Log" tab through the node selector. The cast requires
         * every deployment on the connection to have a DockerApplicationRuntime or no runtime.
         */
        private void selectContainerLog() {
            ServerConnection<?> connection = myDeployment.getConnection();
            connection.computeDeployments(
                () -> UIUtil.invokeLaterIfNeeded(() -> {
                    String newContainerId = getRuntime().getContainerId();
                    ServerConnection<?> connection1 = myDeployment.getConnection();
                    for (Deployment newDeployment : connection1.getDeployments()) {
                        DockerApplicationRuntime newDeploymentRuntime = (DockerApplicationRuntime)newDeployment.getRuntime();
                        if (newDeploymentRuntime != null && StringUtil.equals(newDeploymentRuntime.getContainerId(), newContainerId)) {
                            myNodeSelector.select(connection1, newDeployment.getName(), "Log");
                            break;
                        }
                    }
                })
            );
        }

        /**
         * The onSave callback supplied by EditorContentCreator is not used here: the image
         * properties editor receives a null config and a null applier.
         */
        private void doInitImageContent() {
            removeOldContent(myImagePropsContent);

            myImagePropsContent = new EditorContentCreator() {
                @Override
                protected DockerRuntimeEditorBase createEditor(DockerRuntimeEditorBase.ConfigApplier onSave) {
                    return new DockerPropertiesRuntimeEditor(null, getRuntime(), null);
                }
            }.createContent();
        }

        /**
         * Does nothing until the runtime tabs exist, and returns early when the connection reports
         * no log manager. Handlers that are disposed or have no name are skipped. The rest are
         * sorted by name: "Log" handlers compete for the single log tab, "Attached console"
         * handlers for a single console tab, and every other handler gets its own tab.
         */
        void updateLogs() {
            if (!myContentInitialized) return;
            DeploymentLogManagerImpl logManager =
                (DeploymentLogManagerImpl)myDeployment.getConnection().getLogManager(myProject, myDeployment);
            if (logManager == null) {
                if (LOG.isTraceEnabled()) LOG.trace(this + ": log manager is already disposed");
                return;
            }
            final List<LoggingHandlerBase> logs = new LinkedList<>();
            final List<LoggingHandlerBase> consoles = new LinkedList<>();
            final List<LoggingHandlerBase> theRest = new LinkedList<>();

            for (LoggingHandlerBase next : logManager.getAdditionalLoggingHandlers()) {
                if (Disposer.isDisposed(next)) continue;
                String nextName = next.getPresentableName();
                if (nextName == null) continue;

                @NotNull final List<LoggingHandlerBase> targetList;
                // Null names are filtered out above because a switch on a null String throws
                // NullPointerException.
                switch (nextName) {
                    case "Log":
                        targetList = logs;
                        break;
                    case "Attached console":
                        targetList = consoles;
                        break;
                    default:
                        targetList = theRest;
                }
                targetList.add(next);
            }

            // Each group is placed independently; settleLogContent may also request a new log pipe
            // when no open log exists.
            settleLogContent(logs);
            settleConsoles(consoles);
            settleNotReusableContents(theRest);
        }

        /**
         * A handler that is already attached to a tab (compared by identity) is skipped, so
         * repeated updateLogs calls add each handler only once.
         */
        private void settleNotReusableContents(List<LoggingHandlerBase> rest) {
            for (LoggingHandlerBase nextHandler : rest) {
                Content existing = findExistingContent(nextHandler);
                if (existing != null) continue;

                JComponent handlerUI = nextHandler.getComponent();
                Content content = myManager.getFactory().createContent(handlerUI, nextHandler.getPresentableName(), true);

                attachToContent(content, nextHandler);

                myManager.addContent(content);
            }
        }

        /**
         * Places the chosen handler in the log panel. If no "Log" handler is open, the runtime has
         * a container id and the deployment is DEPLOYED, a new log is requested; its handler shows
         * up in a later updateLogs. Example: logs empty, container id set, status DEPLOYED, so
         * hasOpened is false and showLog is called.
         */
        private void settleLogContent(List<LoggingHandlerBase> logs) {
            LoggingHandlerBase theOneLogToShow = findTheOneToShow(logs);
            if (theOneLogToShow != null) {
                useForLogContent(theOneLogToShow);
            }

            boolean hasOpened = ContainerUtil.exists(logs, next -> !next.isClosed());
            boolean isContainer = getRuntime() != null && getRuntime().getContainerId() != null;
            if (!hasOpened && isContainer && myDeployment.getStatus() == DeploymentStatus.DEPLOYED) {
                if (LOG.isTraceEnabled()) {
                    LOG.trace(this + ": Requesting new pipe, container is deployed but no open logs: " +
                              "Deployment status: " + myDeployment.getStatus() + ", " +
                              "runtime status: " + getRuntime().getStatus());
                }
                getRuntime().showLog(myProject, EmptyRunnable.getInstance());
            }
        }

        @Nullable
        private LoggingHandlerBase findTheOneToShow(List<LoggingHandlerBase> handlers) {
            if (handlers.isEmpty()) return null;

            Set<String> allNames = handlers.stream().map(LoggingHandlerBase::getPresentableName).collect(Collectors.toSet());

            assert allNames.size() == 1 : "precondition: expect reusable handlers of the single type: " + allNames;

            List<LoggingHandlerBase> opened = ContainerUtil.filter(handlers, it -> !it.isClosed());
            if (!opened.isEmpty()) {
                if (opened.size() > 1) {
                    if (LOG.isTraceEnabled()) LOG.trace(this + ": multiple OPEN log handlers found: " + opened);
                }
                return ContainerUtil.getLastItem(opened);
            }
            List<LoggingHandlerBase> closedLogs = ContainerUtil.filter(handlers, it -> it.isClosed());
            return ContainerUtil.getLastItem(closedLogs);
        }

        /**
         * Reuses one "Attached console" tab: an existing tab gets the new handler's component and
         * user data, otherwise a new tab is created. Afterwards every other tab with that handler
         * name is removed, so at most one console tab remains.
         */
        private void settleConsoles(List<LoggingHandlerBase> consoles) {
            if (consoles.isEmpty()) return;
            LoggingHandlerBase handlerToShow = findTheOneToShow(consoles);

            Content contentToUse = ContainerUtil.find(myManager.getContents(), withHandlerName("Attached console"));

            if (handlerToShow == null) {
                if (contentToUse != null) {
                    myManager.removeContent(contentToUse, true);
                }
            }
            else {
                JComponent newHandlerUI = handlerToShow.getComponent();
                if (contentToUse != null) {
                    contentToUse.setComponent(newHandlerUI);
                    attachToContent(contentToUse, handlerToShow);
                }
                else {
                    contentToUse = myManager.getFactory().
                        createContent(newHandlerUI, handlerToShow.getPresentableName(), true);
                    attachToContent(contentToUse, handlerToShow);
                    myManager.addContent(contentToUse);
                }
            }
            List<Content> allSimilarContents = ContainerUtil.findAll(myManager.getContents(), withHandlerName("Attached console"));
            for (Content next : allSimilarContents) {
                if (next == contentToUse) continue;
                myManager.removeContent(next, true);
            }
        }

        @NotNull
        private static Condition<Content> withHandlerName(@NotNull String nameToFind) {
            return handler -> {
                LoggingHandlerBase nextHandler = handler.getUserData(ADDITIONAL_LOG_KEY);
                return nextHandler != null && nameToFind.equals(nextHandler.getPresentableName());
            };
        }

        /**
         * Storing the handler lets the name and identity lookups find this tab later; focus goes
         * to the handler's preferred focusable component.
         */
        private static void attachToContent(@NotNull Content content, @NotNull LoggingHandlerBase loggingHandler) {
            content.setPreferredFocusedComponent(loggingHandler::getPreferredFocusableComponent);
            content.putUserData(ADDITIONAL_LOG_KEY, loggingHandler);
        }

        /**
         * Shows a handler in the log panel. An empty panel simply receives it; otherwise the old
         * handler's component is swapped out. The same handler returns early before the toolbar is
         * rebuilt. Replacing an open handler with a closed one is logged as a warning but still
         * done.
         */
        private void useForLogContent(@NotNull LoggingHandlerBase loggingHandler) {
            assert !Disposer.isDisposed(loggingHandler);
            if (myLogPanel == null) { // 'myLogPanel' can be uninitialized
                return;
            }
            // A component count of zero means no handler has been placed yet, because the toolbar
            // is only added after a handler.
            if (myLogPanel.getComponentCount() == 0) {
                // initial set
                if (LOG.isTraceEnabled()) LOG.trace(this + ": useForLogContent [INITIAL]: " + loggingHandler);
                myLogPanel.add(loggingHandler.getComponent(), BorderLayout.CENTER);
                attachToContent(myLogContent, loggingHandler);
            }
            else {
                // This holds because the initial branch attached a handler to myLogContent before
                // any replacement.
                LoggingHandlerBase oldHandler = myLogContent.getUserData(ADDITIONAL_LOG_KEY);
                assert oldHandler != null;
                if (oldHandler == loggingHandler) return;

                if (!oldHandler.isClosed() && loggingHandler.isClosed()) {
                    LOG.warn(this + ": useForLogContent: replace OPEN " + oldHandler + ", with CLOSED: " + loggingHandler);
                }
                else {
                    if (LOG.isTraceEnabled()) LOG.trace(this + ": useForLogContent: replace " + oldHandler + ", with " + loggingHandler);
                }

                myLogPanel.remove(oldHandler.getComponent());
                attachToContent(myLogContent, loggingHandler);
                myLogPanel.add(loggingHandler.getComponent(), BorderLayout.CENTER);
            }

            // The toolbar is rebuilt after each swap so that its actions target the new handler's
            // component.
            replaceLogToolbar(loggingHandler);
            myLogPanel.revalidate();
        }

        @NotNull
        private static AnAction[] getToolbarActions(LoggingHandlerBase loggingHandler) {
            AnAction[] actions = loggingHandler instanceof LoggingHandlerImpl
                                 ? ((LoggingHandlerImpl)loggingHandler).getConsole().createConsoleActions()
                                 : AnAction.EMPTY_ARRAY;
            return actions;
        }

        /**
         * The previous toolbar is removed first so EAST holds at most one. The same action group
         * is set on the tab and shown as a vertical toolbar beside the log.
         */
        private void replaceLogToolbar(@NotNull LoggingHandlerBase loggingHandler) {
            if (myLogToolbar != null) {
                myLogPanel.remove(myLogToolbar);
                myLogToolbar = null;
            }
            AnAction[] toolbarActions = getToolbarActions(loggingHandler);
            DefaultActionGroup actions = new DefaultActionGroup();
            for (AnAction next : toolbarActions) {
                actions.add(next);
            }
            myLogContent.setActions(actions, LOG_TOOLBAR_PLACE, loggingHandler.getComponent());

            ActionToolbar toolbar = ActionManager.getInstance().createActionToolbar(LOG_TOOLBAR_PLACE, actions, false);
            toolbar.setTargetComponent(loggingHandler.getComponent());
            myLogToolbar = toolbar.getComponent();
            myLogPanel.add(myLogToolbar, BorderLayout.EAST);
        }

        @Nullable
        private Content findExistingContent(@NotNull LoggingHandlerBase handler) {
            for (Content next : myManager.getContents()) {
                LoggingHandlerBase nextHandler = next.getUserData(ADDITIONAL_LOG_KEY);
                if (nextHandler == handler) return next;
            }
            return null;
        }

        /**
         * Runs from the node's presentation update; deferred with invokeLater and passes whether
         * the browser tab is currently selected.
         */
        private void update() {
            if (myContainerBrowserContent != null) {
                ApplicationManager.getApplication().invokeLater(() -> updateBrowser(myContainerBrowserContent.isSelected()));
            }
        }

        /**
         * Reacts only when the browser tab is added to the selection; other tabs and deselection
         * are ignored.
         */
        private void selectionChanged(@NotNull Content content, @Nullable ContentManagerEvent.ContentOperation operation) {
            if (content == myContainerBrowserContent && operation == ContentManagerEvent.ContentOperation.add) {
                updateBrowser(true);
            }
        }

        /**
         * LocalDeploymentImpl deployments use their remote runtime. A browser is created only when
         * the deployment is DEPLOYED, the tab is selected and no browser exists yet, and it is
         * registered for disposal with the tab. Otherwise an existing browser is torn down and its
         * actions cleared; example: a stopped deployment removes the browser, and selecting the
         * tab after redeploy creates a new one.
         */
        private void updateBrowser(boolean selected) {
            DockerApplicationRuntime applicationRuntime;
            if (myDeployment instanceof LocalDeploymentImpl) {
                applicationRuntime = (DockerApplicationRuntime)((LocalDeploymentImpl)myDeployment).getRemoteRuntime();
            }
            else {
                applicationRuntime = getRuntime();
            }
            if (applicationRuntime != null && myDeployment.getStatus() == DeploymentStatus.DEPLOYED) {
                if (myContainerBrowser == null && selected) {
                    myContainerBrowser = new DockerContainerBrowser(myProject, applicationRuntime, myContainerBrowserContent::setActions);
                    myContainerBrowserContent.getComponent().add(myContainerBrowser, BorderLayout.CENTER);
                    Disposer.register(myContainerBrowserContent, myContainerBrowser);
                }
            }
            else if (myContainerBrowser != null) {
                myContainerBrowserContent.setActions(null, null, null);
                JComponent component = myContainerBrowserContent.getComponent();
                component.removeAll();
                Disposer.dispose(myContainerBrowser);
                myContainerBrowser = null;
                component.repaint();
            }
        }

        private class DockerTabContentListener extends ContentManagerAdapter {

            private final DeploymentLogManager myLogManager;

            DockerTabContentListener(@NotNull DeploymentLogManager logManager) {
                myLogManager = logManager;
            }

            @Override
            public void contentRemoved(@NotNull final ContentManagerEvent event) {
                Content content = event.getContent();
                LoggingHandlerBase additionalLog = content.getUserData(ADDITIONAL_LOG_KEY);
                TerminalHandlerBase terminalHandler = ObjectUtils.tryCast(additionalLog, TerminalHandlerBase.class);
                if (terminalHandler != null) {
                    terminalHandler.close();
                }
                if (additionalLog != null && content.isCloseable()) {
                    myLogManager.removeAdditionalLog(additionalLog.getPresentableName());
                    Disposer.dispose(additionalLog);
                }
            }

            @Override
            public void selectionChanged(@NotNull ContentManagerEvent event) {
                DeploymentContent.this.selectionChanged(event.getContent(), event.getOperation());
            }
        }


        /**
         * Subclasses supply only the editor; the base class adds it as a non-closeable tab and
         * connects it to onEditorSave.
         */
        private abstract class EditorContentCreator {

            protected abstract DockerRuntimeEditorBase createEditor(DockerRuntimeEditorBase.ConfigApplier onSave);

            public Content createContent() {
                DockerRuntimeEditorBase editor = createEditor(this::onEditorSave);
                Content result = myManager.getFactory().createContent(editor.getMainPanel(), editor.getName(), true);
                result.setCloseable(false);
                myManager.addContent(result);
                return result;
            }

            /**
             * Returns false when there is no Docker runtime. Otherwise it starts the update and
             * returns true before it finishes; on completion the cleared flag lets the next
             * initContent rebuild the tabs, and selectContainerLog moves the selection to the
             * updated container.
             */
            private boolean onEditorSave(DockerAgentContainerConfig newConfig) {
                assert newConfig != null;

                DockerApplicationRuntime runtime = getRuntime();
                if (runtime == null) return false;

                runtime.updateContainer(newConfig).thenAccept(
                    result -> {
                        myContentInitialized = false;
                        selectContainerLog();
                    }
                );
                return true;
            }
        }
    }

    public static class DockerDeploymentNode extends DeploymentNodeImpl {

        private final DeploymentContentProvider myContentProvider;
        /**
         * Fetched from the provider on the first getContent and kept for this node's lifetime.
         */
        private DeploymentContent myContent;

        public DockerDeploymentNode(Project project,
                                    @NotNull ServerConnection<?> connection,
                                    @NotNull RemoteServerNode serverNode,
                                    @NotNull Deployment value,
                                    @NotNull DeploymentNodeProducer nodeProducer,
                                    @NotNull DeploymentContentProvider contentProvider) {
            super(project, connection, serverNode, value, nodeProducer);
            myContentProvider = contentProvider;
        }

        /**
         * On the first call, getContent runs initContent and updateLogs before show sets the flag,
         * so those calls do nothing; show then builds the tabs, and handlers appear on a later
         * updateLogs from createDeploymentNode.
         */
        @Override
        @Nullable
        public JComponent getComponent() {
            DeploymentContent content = getContent();
            content.show();
            return content.getManager().getComponent();
        }

        private DeploymentContent getContent() {
            if (myContent == null) {
                myContent = myContentProvider.getDeploymentContent(getDeployment());
                myContent.initContent();
                myContent.updateLogs();
            }
            return myContent;
        }

        @Override
        @NotNull
        public Collection<? extends AbstractTreeNode> getChildren() {
            List<AbstractTreeNode> result = new ArrayList<>();
            collectDeploymentChildren(result);

            final Collection<AbstractTreeNode> filtered =
                result.stream()
                      .filter(DockerTreeFilter.getInstance()::acceptNode)
                      .filter(node -> !isUndeployedDockerNode(node))
                      .collect(Collectors.toList());

            return filtered;
        }

        /**
         * A null node or a node of another type yields false through the Optional chain. The
         * result is true only for a DockerDeploymentNode whose deployment matches DELETED and
         * whose runtime is a DockerDeploymentRuntime.
         */
        private static boolean isUndeployedDockerNode(@Nullable AbstractTreeNode node) {
            final Deployment deployment =
                Optional
                    .ofNullable(node)
                    .map(
                        o -> ObjectUtils.tryCast(o, DockerDeploymentNode.class)
                    )
                    .map(DeploymentNodeImpl::getDeployment)
                    .orElse(null);
            return deployment != null
                   && DockerDeploymentStatus.DELETED.matches(deployment)
                   && deployment.getRuntime() instanceof DockerDeploymentRuntime;
        }

        /**
         * Scans tabs from last to first and selects the first match by handler name; with no
         * match, the selection stays unchanged.
         */
        public void selectLog(String logName) {
            final ContentManager contentManager = getContent().getManager();
            final Content contents[] = contentManager.getContents();
            for (int i = contents.length - 1; i >= 0; i--) { // more recent logs go first
                final Content content = contents[i];
                final LoggingHandlerBase additionalLog = content.getUserData(ADDITIONAL_LOG_KEY);
                if (additionalLog != null && StringUtil.equals(additionalLog.getPresentableName(), logName)) {
                    contentManager.setSelectedContent(content, true);
                    return;
                }
            }
        }

        /**
         * For a DEPLOYED deployment, the icon is the image icon when the runtime status equals the
         * IMAGE status and the running-container icon otherwise. A compose service shows its
         * service name. The content update refreshes the browser; without a cached content, the
         * provider is asked, which creates one in the map without showing it.
         */
        @Override
        protected void update(@NotNull PresentationData presentation) {
            super.update(presentation);
            final Deployment deployment = getDeployment();
            final DockerApplicationRuntime runtime = ObjectUtils.tryCast(deployment.getRuntime(), DockerApplicationRuntime.class);
            if (deployment.getStatus() == DeploymentStatus.DEPLOYED) {
                final Icon icon =
                    runtime != null && runtime.getStatus() == DockerDeploymentStatus.IMAGE.getStatus()
                    ? DockerIcons.SingleImage
                    : DockerIcons.SingleRunningContainer;
                presentation.setIcon(icon);
            }
            ComposeServiceRuntime serviceRuntime = ObjectUtils.tryCast(runtime, ComposeServiceRuntime.class);
            if (serviceRuntime != null) {
                presentation.setPresentableText(serviceRuntime.getServiceName());
            }
            ((myContent != null) ? myContent : myContentProvider.getDeploymentContent(deployment)).update();
        }
    }
}
