package com.intellij.docker;

import com.intellij.debugger.impl.DebuggerManagerImpl;
import com.intellij.debugger.impl.GenericDebuggerRunnerSettings;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.JavaParameters;
import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.icons.AllIcons;
import com.intellij.ide.browsers.StartBrowserPanel;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.fileChooser.FileChooserFactory;
import com.intellij.openapi.fileChooser.FileSaverDescriptor;
import com.intellij.openapi.fileChooser.FileSaverDialog;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.JavaSdkType;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.VirtualFileWrapper;
import com.intellij.ui.DocumentAdapter;
import com.intellij.ui.components.JBLabel;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;

import org.jetbrains.annotations.NotNull;

public class DockerDeploymentEditor extends SettingsEditor<DockerDeploymentConfiguration> {

  private static final Logger LOG = Logger.getInstance("#" + DockerDeploymentEditor.class.getName());

  private static final URL JSON_TEMPLATE_URL =
    DockerDeploymentEditor.class.getResource("/resources/container_settings.json");

  private final Project myProject;
  private JPanel myMainPanel;
  private JBLabel myImageLabel;
  private JTextField myImageTextField;
  private JTextField myContainerNameTextField;
  private TextFieldWithBrowseButton myContainerSettingsJSONField;
  private JButton myContainerSettingsTemplateButton;
  private JPanel myStartBrowserPanelPlaceHolder;
  private JTextField myDebugPortTextField;
  private JBLabel myDebugPortLabel;
  private JPanel myHelpAreaPanelPlaceHolder;
  private final StartBrowserPanel myStartBrowserPanel;
  private ConfigurationHelpAreaWrapper myHelpAreaWrapper;
  private GenericDebuggerRunnerSettings myDebuggerSettings;

  public DockerDeploymentEditor(Project project, boolean imageNotFileSource) {
    myProject = project;
    $$$setupUI$$$();

    myImageLabel.setText(imageNotFileSource ? "Image ID:" : "Image tag:");

    myContainerSettingsJSONField.addBrowseFolderListener(
      "Container settings",
      "Choose container settings JSON file",
      null,
      FileChooserDescriptorFactory.createSingleFileDescriptor("json")
    );
    myContainerSettingsTemplateButton.setIcon(AllIcons.ToolbarDecorator.Import);
    myContainerSettingsTemplateButton.addActionListener(new ActionListener() {
      public void actionPerformed(final ActionEvent e) {
        createContainerSettingsTemplate();
      }
    });

    myStartBrowserPanel = new StartBrowserPanel();
    myStartBrowserPanelPlaceHolder.add(myStartBrowserPanel.getComponent());

    boolean debugSupported = DockerCloudType.getInstance().isDebugSupported();
    myDebugPortLabel.setVisible(debugSupported);
    myDebugPortTextField.setVisible(debugSupported);
    myHelpAreaPanelPlaceHolder.setVisible(debugSupported);
    if (debugSupported) {
      myHelpAreaWrapper = new ConfigurationHelpAreaWrapper();
      myHelpAreaPanelPlaceHolder.add(myHelpAreaWrapper.getPanel());

      myDebuggerSettings = new GenericDebuggerRunnerSettings();
      myDebuggerSettings.setLocal(false);
      myDebugPortTextField.getDocument().addDocumentListener(new DocumentAdapter() {
        @Override
        protected void textChanged(DocumentEvent e) {
          updateHelpArea();
        }
      });
      updateHelpArea();
    }
  }

  private void createContainerSettingsTemplate() {
    FileSaverDescriptor descriptor = new FileSaverDescriptor(
      "Save container settings sample", "Select path to save container settings sample.", "json");

    FileSaverDialog saverDialog = FileChooserFactory.getInstance().createSaveFileDialog(descriptor, myProject);
    VirtualFileWrapper fileWrapper = saverDialog.save(myProject.getBaseDir(), "container_settings.json");
    if (fileWrapper == null) return;

    try {
      File file = fileWrapper.getFile();
      FileUtil.writeToFile(file, FileUtil.loadTextAndClose(JSON_TEMPLATE_URL.openStream()));
      myContainerSettingsJSONField.setText(file.getAbsolutePath());
      VirtualFileManager.getInstance().asyncRefresh(null);
    }
    catch (IOException e) {
      LOG.warn(e);
    }
  }

  @Override
  protected void resetEditorFrom(DockerDeploymentConfiguration configuration) {
    Integer debugPort = configuration.getDebugPort();
    String debugPortText = debugPort != null ? String.valueOf(debugPort) : "";

    myImageTextField.setText(configuration.getImageTag());
    myContainerNameTextField.setText(configuration.getContainerName());
    myContainerSettingsJSONField.setText(configuration.getSystemDependentJSONFilePath());
    myStartBrowserPanel.setFromSettings(configuration.getStartBrowserSettings());
    myDebugPortTextField.setText(debugPortText);
  }

  private void updateHelpArea() {
    String debugPort = myDebugPortTextField.getText();
    boolean hasDebugPort = StringUtil.isNotEmpty(debugPort);
    myHelpAreaWrapper.getPanel().setVisible(hasDebugPort);
    if (hasDebugPort) {
      DockerDeploymentConfiguration configuration = new DockerDeploymentConfiguration();
      try {
        applyEditorTo(configuration);
        String remoteDebugPort = configuration.getRemoteDebugPort(myProject);
        if (remoteDebugPort != null) {
          debugPort = remoteDebugPort;
        }
      }
      catch (ConfigurationException ignored) {
      }
      myDebuggerSettings.setDebugPort(debugPort);

      // Build the remote debug JVM options to show as a hint
      JavaParameters javaParameters = new JavaParameters();
      Sdk projectSdk = ProjectRootManager.getInstance(myProject).getProjectSdk();
      if (projectSdk != null && projectSdk.getSdkType() instanceof JavaSdkType) {
        javaParameters.setJdk(projectSdk);
      }
      try {
        DebuggerManagerImpl.createDebugParameters(javaParameters, myDebuggerSettings, false);
      }
      catch (ExecutionException ignored) {
      }
      myHelpAreaWrapper.updateText(javaParameters.getVMParametersList().getParametersString());
    }
  }

  @Override
  protected void applyEditorTo(DockerDeploymentConfiguration configuration) throws ConfigurationException {
    configuration.setImageTag(myImageTextField.getText());
    configuration.setContainerName(myContainerNameTextField.getText());
    configuration.setSystemDependentJSONFilePath(myContainerSettingsJSONField.getText());
    configuration.setStartBrowserSettings(myStartBrowserPanel.createSettings());
    configuration.setDebugPort(parsePort(myDebugPortTextField.getText()));
  }

  private static Integer parsePort(String portText) throws RuntimeConfigurationException {
    if (StringUtil.isEmpty(portText)) return null;
    try {
      return Integer.parseInt(portText);
    }
    catch (NumberFormatException e) {
      throw new RuntimeConfigurationException("Invalid port number");
    }
  }

  @NotNull
  @Override
  protected JComponent createEditor() {
    return myMainPanel;
  }

  /**
   * Method generated by IntelliJ IDEA GUI Designer
   * >>> IMPORTANT!! <<<
   * DO NOT edit this method OR call it in your code!
   *
   * @noinspection ALL
   */
  private void $$$setupUI$$$() {
    myMainPanel = new JPanel();
    myMainPanel.setLayout(new GridLayoutManager(7, 2, new Insets(0, 0, 0, 0), -1, -1));
    myImageTextField = new JTextField();
    myMainPanel.add(myImageTextField,
                    new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL,
                                        GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
                                        GridConstraints.SIZEPOLICY_FIXED, null,
                                        new Dimension(150, -1), null));
    myContainerNameTextField = new JTextField();
    myMainPanel.add(myContainerNameTextField,
                    new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL,
                                        GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
                                        GridConstraints.SIZEPOLICY_FIXED, null,
                                        new Dimension(150, -1), null));
    myImageLabel = new JBLabel();
    myImageLabel.setText("Image tag:");
    myMainPanel.add(myImageLabel,
                    new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                        GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JBLabel jBLabel1 = new JBLabel();
    jBLabel1.setText("Container name:");
    myMainPanel.add(jBLabel1,
                    new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                        GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final Spacer spacer1 = new Spacer();
    myMainPanel.add(spacer1,
                    new GridConstraints(6, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1,
                                        GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
                                        null, null, null));
    final JPanel panel1 = new JPanel();
    panel1.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
    myMainPanel.add(panel1,
                    new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                        GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                        GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
    myContainerSettingsJSONField = new TextFieldWithBrowseButton();
    panel1.add(myContainerSettingsJSONField,
               new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
                                   GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
                                   GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myContainerSettingsTemplateButton = new JButton();
    myContainerSettingsTemplateButton.setText("");
    panel1.add(myContainerSettingsTemplateButton,
               new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED,
                                   GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JBLabel jBLabel2 = new JBLabel();
    jBLabel2.setText("Container settings: ");
    myMainPanel.add(jBLabel2,
                    new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                        GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myStartBrowserPanelPlaceHolder = new JPanel();
    myStartBrowserPanelPlaceHolder.setLayout(new BorderLayout(0, 0));
    myMainPanel.add(myStartBrowserPanelPlaceHolder,
                    new GridConstraints(3, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                        GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                        GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
    myDebugPortLabel = new JBLabel();
    myDebugPortLabel.setText("Debug port:");
    myMainPanel.add(myDebugPortLabel,
                    new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                        GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myDebugPortTextField = new JTextField();
    myDebugPortTextField.setText("");
    myMainPanel.add(myDebugPortTextField,
                    new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                        GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
                                        GridConstraints.SIZEPOLICY_FIXED, null,
                                        new Dimension(150, -1), null));
    myHelpAreaPanelPlaceHolder = new JPanel();
    myHelpAreaPanelPlaceHolder.setLayout(new BorderLayout(0, 0));
    myMainPanel.add(myHelpAreaPanelPlaceHolder,
                    new GridConstraints(5, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                        GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                        GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
    myImageLabel.setLabelFor(myImageTextField);
    jBLabel1.setLabelFor(myContainerNameTextField);
    jBLabel2.setLabelFor(myContainerSettingsJSONField);
    myDebugPortLabel.setLabelFor(myDebugPortTextField);
  }

  /**
   * @noinspection ALL
   */
  public JComponent $$$getRootComponent$$$() {
    return myMainPanel;
  }

}
