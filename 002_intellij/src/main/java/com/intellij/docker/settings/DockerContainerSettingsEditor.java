package com.intellij.docker.settings;

import com.intellij.docker.DockerAgentPathMapperImpl;
import com.intellij.docker.DockerCloudConfiguration;
import com.intellij.docker.DockerCloudType;
import com.intellij.docker.DockerDeploymentConfiguration;
import com.intellij.docker.DockerServerRuntimeInstance;
import com.intellij.docker.agent.settings.DockerAgentContainerConfig;
import com.intellij.docker.agent.settings.DockerEnvVar;
import com.intellij.docker.agent.settings.DockerEnvVarImpl;
import com.intellij.docker.agent.settings.DockerLink;
import com.intellij.docker.agent.settings.DockerLinkImpl;
import com.intellij.docker.agent.settings.DockerPortBinding;
import com.intellij.docker.agent.settings.DockerPortBindingImpl;
import com.intellij.docker.agent.settings.DockerVolumeBinding;
import com.intellij.docker.agent.settings.DockerVolumeBindingImpl;
import com.intellij.docker.cli.DockerParseCliCallback;
import com.intellij.docker.cli.DockerParseCliConfigImpl;
import com.intellij.docker.cli.DockerParseCliConfigurable;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.fileChooser.FileChooserFactory;
import com.intellij.openapi.fileChooser.FileSaverDescriptor;
import com.intellij.openapi.fileChooser.FileSaverDialog;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.VirtualFileWrapper;
import com.intellij.remoteServer.configuration.RemoteServer;
import com.intellij.remoteServer.impl.runtime.ServerTaskExecutorImpl;
import com.intellij.remoteServer.runtime.ServerConnector;
import com.intellij.remoteServer.runtime.deployment.ServerRuntimeInstance;
import com.intellij.ui.HideableDecorator;
import com.intellij.ui.UserActivityProviderComponent;
import com.intellij.ui.components.JBLabel;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.intellij.util.EventDispatcher;
import com.intellij.util.Function;
import com.intellij.util.concurrency.Semaphore;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.execution.ParametersListUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jetbrains.annotations.NotNull;

public class DockerContainerSettingsEditor extends SettingsEditor<DockerDeploymentConfiguration> {
  private static final URL JSON_TEMPLATE_URL = DockerContainerSettingsEditor.class.getResource("/resources/container_settings.json");
  private static final Logger LOG = Logger.getInstance("#" + DockerContainerSettingsEditor.class.getName());
  private final Project myProject;
  private JPanel myMainPanel;
  private JTextField myEntrypointField;
  private JTextField myCommandField;
  private JPanel myPortBindingsPanelPlaceHolder;
  private JCheckBox myPublishAllPortsCheckBox;
  private JPanel myLinksPanelPlaceHolder;
  private JPanel myVolumeBindingsPanelPlaceHolder;
  private JPanel myEnvVarsPanelPlaceHolder;
  private JPanel myNotificationPanel;
  private TextFieldWithBrowseButton myContainerSettingsJSONField;
  private JButton myContainerSettingsTemplateButton;
  private JButton myCliButton;
  private DockerPortBindingsEditor myPortBindingsEditor;
  private DockerLinksEditor myLinksEditor;
  private DockerVolumeBindingsEditor myVolumeBindingsEditor;
  private DockerEnvVarsEditor myEnvVarsEditor;
  private HideableDecorator myPortBindingsDecorator;
  private HideableDecorator myLinksDecorator;
  private HideableDecorator myVolumeBindingsDecorator;
  private HideableDecorator myEnvVarsDecorator;

  public DockerContainerSettingsEditor(Project project, RemoteServer server) {
    myProject = project;
    $$$setupUI$$$();
    myContainerSettingsJSONField
      .addBrowseFolderListener("Container settings", "Choose container settings JSON file", null,
                               FileChooserDescriptorFactory.createSingleFileDescriptor("json"));
    myContainerSettingsTemplateButton.setIcon(AllIcons.ToolbarDecorator.Import);
    myContainerSettingsTemplateButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        createContainerSettingsTemplate();
      }
    });
    myCliButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        parseCliOptions();
      }
    });
    myPublishAllPortsCheckBox.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        updatePortBindingsAvailability();
      }
    });
    myPortBindingsEditor = new DockerPortBindingsEditor();
    myPortBindingsDecorator = new HideableDecoratorEx(myPortBindingsPanelPlaceHolder, "Port bindings", myPortBindingsEditor);
    myLinksEditor = new DockerLinksEditor(server);
    myLinksDecorator = new HideableDecoratorEx(myLinksPanelPlaceHolder, "Links", myLinksEditor);
    myVolumeBindingsEditor = new DockerVolumeBindingsEditor(server);
    myVolumeBindingsDecorator = new HideableDecoratorEx(myVolumeBindingsPanelPlaceHolder, "Volume bindings", myVolumeBindingsEditor);
    myEnvVarsEditor = new DockerEnvVarsEditor();
    myEnvVarsDecorator = new HideableDecoratorEx(myEnvVarsPanelPlaceHolder, "Environment variables", myEnvVarsEditor);
  }

  private void updatePortBindingsAvailability() {
    boolean enablePortBindings = !myPublishAllPortsCheckBox.isSelected();
    myPortBindingsEditor.setEnabled(enablePortBindings);
  }

  @Override
  protected void resetEditorFrom(DockerDeploymentConfiguration deploymentConfiguration) {
    if (deploymentConfiguration == null) {
      return;
    }
    myContainerSettingsJSONField.setText(deploymentConfiguration.getSystemDependentJSONFilePath());
    myEntrypointField.setText(deploymentConfiguration.getEntrypoint());
    myCommandField.setText(deploymentConfiguration.getCommand());
    myPublishAllPortsCheckBox.setSelected(deploymentConfiguration.isPublishAllPorts());
    updatePortBindingsAvailability();
    myPortBindingsEditor.setItems(deploymentConfiguration.getPortBindings());
    myPortBindingsDecorator.setOn(deploymentConfiguration.isPortBindingsExpanded());
    myLinksEditor.setItems(deploymentConfiguration.getLinks());
    myLinksDecorator.setOn(deploymentConfiguration.isLinksExpanded());
    myVolumeBindingsEditor.setItems(deploymentConfiguration.getVolumeBindings());
    myVolumeBindingsDecorator.setOn(deploymentConfiguration.isVolumeBindingsExpanded());
    myEnvVarsEditor.setItems(deploymentConfiguration.getEnvVars());
    myEnvVarsDecorator.setOn(deploymentConfiguration.isEnvVarsExpanded());
  }

  @Override
  protected void applyEditorTo(DockerDeploymentConfiguration deploymentConfiguration) throws ConfigurationException {
    deploymentConfiguration.setSystemDependentJSONFilePath(myContainerSettingsJSONField.getText());
    deploymentConfiguration.setEntrypoint(myEntrypointField.getText());
    deploymentConfiguration.setCommand(myCommandField.getText());
    deploymentConfiguration.setPublishAllPorts(myPublishAllPortsCheckBox.isSelected());
    deploymentConfiguration.setPortBindings(myPortBindingsEditor.getItems());
    deploymentConfiguration.setPortBindingsExpanded(myPortBindingsDecorator.isExpanded());
    deploymentConfiguration.setLinks(myLinksEditor.getItems());
    deploymentConfiguration.setLinksExpanded(myLinksDecorator.isExpanded());
    deploymentConfiguration.setVolumeBindings(myVolumeBindingsEditor.getItems());
    deploymentConfiguration.setVolumeBindingsExpanded(myVolumeBindingsDecorator.isExpanded());
    deploymentConfiguration.setEnvVars(myEnvVarsEditor.getItems());
    deploymentConfiguration.setEnvVarsExpanded(myEnvVarsDecorator.isExpanded());
  }

  @NotNull
  @Override
  protected JComponent createEditor() {
    return myMainPanel;
  }

  private void createUIComponents() {
    myNotificationPanel = new NotificationPanel();
  }

  private void parseCliOptions() {
    // 1. Show dialog to ask for CLI options
    DockerParseCliConfigImpl config = new DockerParseCliConfigImpl();
    if (!ShowSettingsUtil.getInstance().editConfigurable(myMainPanel, new DockerParseCliConfigurable(config, myProject))) {
      return;
    }
    AtomicReference<String> errorMessageRef = new AtomicReference<>(null);
    AtomicReference<DockerAgentContainerConfig> configRef = new AtomicReference<>(null);
    Semaphore parseSemaphore = new Semaphore();
    parseSemaphore.down();
    // 2. Create docker connector
    DockerCloudConfiguration configuration = new DockerCloudConfiguration();
    configuration.setDoNotConnect(true);
    ServerTaskExecutorImpl taskExecutor = new ServerTaskExecutorImpl();
    ServerConnector<?> serverConnector = DockerCloudType.getInstance().createConnector(configuration, taskExecutor);
    // 3. Parse CLI
    serverConnector.connect(new ServerConnector.ConnectionCallback() {
      @Override
      public void connected(@NotNull ServerRuntimeInstance serverRuntimeInstance) {
        DockerServerRuntimeInstance dockerServerRuntimeInstance = (DockerServerRuntimeInstance)serverRuntimeInstance;
        dockerServerRuntimeInstance.parseCliOptions(config, new DockerAgentPathMapperImpl(myProject), new DockerParseCliCallback() {
          @Override
          public void succeeded(@NotNull DockerAgentContainerConfig containerConfig) {
            configRef.set(containerConfig);
            parseSemaphore.up();
          }

          @Override
          public void errorOccurred(@NotNull String errorMessage) {
            errorMessageRef.set(errorMessage);
            parseSemaphore.up();
          }
        });
      }

      @Override
      public void errorOccurred(@NotNull String errorMessage) {
        errorMessageRef.set(errorMessage);
        parseSemaphore.up();
      }
    });

    // 4. Show progress bar until callback called and set values to UI
    new Task.Modal(null, "Parsing...", true) {
      public void run(@NotNull ProgressIndicator indicator) {
        indicator.setIndeterminate(true);
        while (!indicator.isCanceled()) {
          if (parseSemaphore.waitFor(500)) {
            return;
          }
        }
      }
    }.queue();
    String errorMessage = errorMessageRef.get();
    if (errorMessage != null) {
      // 4.1. Show error
      Messages.showErrorDialog(myMainPanel, errorMessage);
      return;
    }

    DockerAgentContainerConfig dockerAgentConfig = configRef.get();
    if (dockerAgentConfig == null) {
      return;
    }

    // 5. Apply config
    myContainerSettingsJSONField.setText(config.getJsonPath());
    // 5.1. Refresh VFS asynchronously
    VirtualFileManager.getInstance().asyncRefresh(null);

    String[] entrypoint = dockerAgentConfig.getEntrypoint();
    if (entrypoint != null && StringUtil.isEmpty(myEntrypointField.getText())) {
      myEntrypointField.setText(ParametersListUtil.join(entrypoint));
    }
    String[] command = dockerAgentConfig.getCommand();
    if (command != null && StringUtil.isEmpty(myCommandField.getText())) {
      myCommandField.setText(ParametersListUtil.join(command));
    }
    myPublishAllPortsCheckBox.setSelected(myPublishAllPortsCheckBox.isSelected() || dockerAgentConfig.isPublishAllPorts());
    updatePortBindingsAvailability();
    DockerPortBinding[] portBindings = dockerAgentConfig.getPortBindings();
    if (portBindings != null && myPortBindingsEditor.getItems().isEmpty()) {
      myPortBindingsEditor.setItems(ContainerUtil.map(portBindings, new Function<DockerPortBinding, DockerPortBindingImpl>() {
        @Override
        public DockerPortBindingImpl fun(DockerPortBinding binding) {
          return new DockerPortBindingImpl(binding);
        }
      }));
    }
    DockerLink[] links = dockerAgentConfig.getLinks();
    if (links != null && myLinksEditor.getItems().isEmpty()) {
      myLinksEditor.setItems(ContainerUtil.map(links, new Function<DockerLink, DockerLinkImpl>() {
        @Override
        public DockerLinkImpl fun(DockerLink link) {
          return new DockerLinkImpl(link);
        }
      }));
    }
    DockerVolumeBinding[] volumeBindings = dockerAgentConfig.getVolumeBindings();
    if (volumeBindings != null && myVolumeBindingsEditor.getItems().isEmpty()) {
      myVolumeBindingsEditor.setItems(ContainerUtil.map(volumeBindings, new Function<DockerVolumeBinding, DockerVolumeBindingImpl>() {
        @Override
        public DockerVolumeBindingImpl fun(DockerVolumeBinding binding) {
          return new DockerVolumeBindingImpl(binding);
        }
      }));
    }
    DockerEnvVar[] envVars = dockerAgentConfig.getEnvVars();
    if (envVars != null && myEnvVarsEditor.getItems().isEmpty()) {
      myEnvVarsEditor.setItems(ContainerUtil.map(envVars, new Function<DockerEnvVar, DockerEnvVarImpl>() {
        @Override
        public DockerEnvVarImpl fun(DockerEnvVar envVar) {
          return new DockerEnvVarImpl(envVar);
        }
      }));
    }
  }

  private void createContainerSettingsTemplate() {
    FileSaverDescriptor descriptor =
      new FileSaverDescriptor("Save container settings sample", "Select path to save container settings sample.", new String[]{"json"});
    FileSaverDialog saverDialog = FileChooserFactory.getInstance().createSaveFileDialog(descriptor, myProject);
    VirtualFileWrapper wrapper = saverDialog.save(myProject.getBaseDir(), "container_settings.json");
    if (wrapper == null) {
      return;
    }
    try {
      File file = wrapper.getFile();
      FileUtil.writeToFile(file, FileUtil.loadTextAndClose(JSON_TEMPLATE_URL.openStream()));
      myContainerSettingsJSONField.setText(file.getAbsolutePath());
      // Refresh VFS asynchronously
      VirtualFileManager.getInstance().asyncRefresh(null);
    }
    catch (IOException e) {
      LOG.warn(e);
    }
  }

  private class HideableDecoratorEx extends HideableDecorator {
    public HideableDecoratorEx(JPanel panel, String title, TableWithCardEditor editor) {
      super(panel, title, false);
      setContentComponent(editor.getPanel());
    }

    @Override
    protected void on() {
      super.on();
      ((NotificationPanel)myNotificationPanel).stateChanged();
    }

    @Override
    protected void off() {
      super.off();
      ((NotificationPanel)myNotificationPanel).stateChanged();
    }
  }

  private class NotificationPanel extends JPanel implements UserActivityProviderComponent {
    private final EventDispatcher<ChangeListener> myEventDispatcher = EventDispatcher.create(ChangeListener.class);

    @Override
    public void addChangeListener(ChangeListener changeListener) {
      myEventDispatcher.addListener(changeListener, DockerContainerSettingsEditor.this);
    }

    @Override
    public void removeChangeListener(ChangeListener changeListener) {
      myEventDispatcher.removeListener(changeListener);
    }

    public void stateChanged() {
      myEventDispatcher.getMulticaster().stateChanged(new ChangeEvent(this));
    }
  }

  /**
   * Method generated by IntelliJ IDEA GUI Designer
   * >>> IMPORTANT!! <<<
   * DO NOT edit this method OR call it in your code!
   *
   * @noinspection ALL
   */
  private void $$$setupUI$$$() {
    createUIComponents();
    myMainPanel = new JPanel();
    myMainPanel.setLayout(new GridLayoutManager(10, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    final Spacer spacer1 = new Spacer();
    myMainPanel.add(spacer1, new GridConstraints(9, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL,
                                                 GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                                 GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
    final JLabel label1 = new JBLabel();
    label1.setText("Entrypoint:");
    myMainPanel.add(label1,
                    new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED,
                                        GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JLabel label2 = new JBLabel();
    label2.setText("Command:");
    myMainPanel.add(label2,
                    new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED,
                                        GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myEntrypointField = new JTextField();
    myMainPanel.add(myEntrypointField, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL,
                                                           GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
                                                           GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
    myCommandField = new JTextField();
    myMainPanel.add(myCommandField, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL,
                                                        GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
                                                        GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
    myLinksPanelPlaceHolder = new JPanel();
    myLinksPanelPlaceHolder.setLayout(new BorderLayout(0, 0));
    myMainPanel.add(myLinksPanelPlaceHolder,
                    new GridConstraints(5, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    myVolumeBindingsPanelPlaceHolder = new JPanel();
    myVolumeBindingsPanelPlaceHolder.setLayout(new BorderLayout(0, 0));
    myMainPanel.add(myVolumeBindingsPanelPlaceHolder,
                    new GridConstraints(6, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    myEnvVarsPanelPlaceHolder = new JPanel();
    myEnvVarsPanelPlaceHolder.setLayout(new BorderLayout(0, 0));
    myMainPanel.add(myEnvVarsPanelPlaceHolder,
                    new GridConstraints(7, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    myPortBindingsPanelPlaceHolder = new JPanel();
    myPortBindingsPanelPlaceHolder.setLayout(new BorderLayout(0, 0));
    myMainPanel.add(myPortBindingsPanelPlaceHolder,
                    new GridConstraints(4, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    myPublishAllPortsCheckBox = new JCheckBox();
    myPublishAllPortsCheckBox.setText("Publish all ports");
    myMainPanel.add(myPublishAllPortsCheckBox,
                    new GridConstraints(3, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    myMainPanel.add(myNotificationPanel, new GridConstraints(8, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                                             GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                             GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                             null, null, null));
    final JPanel panel1 = new JPanel();
    panel1.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
    myMainPanel.add(panel1, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    myContainerSettingsJSONField = new TextFieldWithBrowseButton();
    panel1.add(myContainerSettingsJSONField, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
                                                                 GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
                                                                 GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myContainerSettingsTemplateButton = new JButton();
    myContainerSettingsTemplateButton.setText("");
    panel1.add(myContainerSettingsTemplateButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE,
                                                                      GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED,
                                                                      null, null, null));
    myCliButton = new JButton();
    myCliButton.setText("CLI");
    panel1.add(myCliButton, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
                                                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JLabel label3 = new JBLabel();
    label3.setText("JSON file: ");
    myMainPanel.add(label3,
                    new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED,
                                        GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    label1.setLabelFor(myEntrypointField);
    label2.setLabelFor(myCommandField);
    label3.setLabelFor(myContainerSettingsJSONField);
  }

  /**
   * @noinspection ALL
   */
  public JComponent $$$getRootComponent$$$() {
    return myMainPanel;
  }
}
