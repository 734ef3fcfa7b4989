/*
 * Builds and runs a Swing form for Docker Compose credentials: a Docker server account, one or
 * more compose configuration files, a service from those files and environment variables. Each
 * change to the file list starts a background parse through the matching language contribution.
 * The parse result returns on the EDT and fills the service combo box, and a result from an older
 * load is discarded when a newer load has started. validate checks the account, files, last parse
 * error and service, in that order. init and saveCredentials copy values between the form and a
 * DockerComposeCredentialsHolder.
 */
package com.intellij.docker.remote;

import com.intellij.docker.DockerCloudType;
import com.intellij.docker.compose.configuration.beans.parse.DockerComposeConfigurationParserUtil;
import com.intellij.docker.deployment.ui.DockerComposeFilesTextField;
import com.intellij.execution.configuration.EnvironmentVariablesComponent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remote.ext.CredentialsEditor;
import com.intellij.remote.ext.CredentialsLanguageContribution;
import com.intellij.remoteServer.configuration.RemoteServer;
import com.intellij.remoteServer.util.CloudAccountSelectionEditor;
import com.intellij.ui.AnimatedIcon;
import com.intellij.ui.CollectionComboBoxModel;
import com.intellij.ui.ListCellRendererWithRightAlignedComponent;
import com.intellij.ui.PanelWithAnchor;
import com.intellij.ui.components.JBLabel;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.plugins.remotesdk.ui.StatusPanel;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implements PanelWithAnchor so the configuration-files label and the environment-variables label
 * can line up with labels in an enclosing form.
 */
public class DockerComposeCredentialsEditor implements CredentialsEditor<DockerComposeCredentialsHolder>, PanelWithAnchor {
  private static final Logger LOG = Logger.getInstance(DockerComposeCredentialsEditor.class);

  private JPanel myMainPanel;
  private JPanel myDockerAccountSelectionPlaceHolder;
  private ComboBox<String> myDockerComposeServiceNameComboBox;
  private EnvironmentVariablesComponent myEnvsComponent;
  private JBLabel myConfigurationFilesLabel;
  private DockerComposeFilesTextField myConfigurationFilesTextField;

  private final @Nullable Project myProject;
  private final @NotNull StatusPanel myStatusPanel;
  private final @Nullable DockerComposeCredentialsEditorLanguageContribution<?> myEditorLanguageContribution;
  private final CloudAccountSelectionEditor myDockerAccountSelectionEditor;
  /**
   * Stays true until onSelected has run once or init has loaded saved credentials, so the
   * project-based default paths are filled in at most once and never replace loaded paths.
   */
  private boolean myConfigurationPathShouldBeInitialized = true;
  /**
   * Message from the latest failed load, reset to null when a load starts; validate reports it
   * before any service check.
   */
  private String myConfigurationError;
  /**
   * Set by validate to true only when no load is in progress; while it is true, load errors go
   * only through ValidationInfo and not to the status panel.
   */
  private boolean myValidationPhase;
  /**
   * True from the start of a load until its success or error handler runs; the renderer shows a
   * spinner and validate skips the service checks while it is set.
   */
  private volatile boolean waitingForDockerComposeServiceName;
  /**
   * Counts started service loads on the EDT, so results of an older load are ignored.
   */
  private int myServiceNamesLoadCount;
  /**
   * The service to keep selected when the service list is reloaded.
   */
  private @Nullable String mySelectedServiceName;
  private @Nullable JComponent myAnchor;

  private static final String PROCESSING_MESSAGE = "Processing Docker Compose Configuration...";

  public DockerComposeCredentialsEditor(@Nullable Project project,
                                        @NotNull CredentialsLanguageContribution languageContribution,
                                        @NotNull StatusPanel statusPanel) {
    myProject = project;
    myStatusPanel = statusPanel;
    // Must run first, because the lines below use the placeholder panel, label, text field and
    // combo box that it creates.
    $$$setupUI$$$();
    // May be null, and then updateServiceNameComboBox does nothing and the service list stays
    // empty.
    myEditorLanguageContribution = findEditorContribution(languageContribution);
    myDockerAccountSelectionEditor = new CloudAccountSelectionEditor(Collections.singletonList(DockerCloudType.getInstance()));
    myDockerAccountSelectionPlaceHolder.add(myDockerAccountSelectionEditor.getMainPanel());
    myConfigurationFilesLabel.setLabelFor(myConfigurationFilesTextField);
    // Allows the animated icon to keep repainting inside the combo box renderer.
    UIUtil.putClientProperty(myDockerComposeServiceNameComboBox, AnimatedIcon.ANIMATION_IN_RENDERER_ALLOWED, true);
    myDockerComposeServiceNameComboBox.setRenderer(new ListCellRendererWithRightAlignedComponent<String>() {
      @Override
      protected void customize(String item) {
        setLeftText(item);
        setRightIcon(waitingForDockerComposeServiceName ? AnimatedIcon.Default.INSTANCE : null);
      }
    });
  }

  /**
   * Keeps the configuration files that exist on disk and silently drops missing later ones, but
   * stops with an error when the first (base) file is missing. For example, [a.yml missing, b.yml]
   * reports an error and starts no parse, while [a.yml, b.yml missing] parses only a.yml. The
   * parse runs on a pooled thread and its outcome is applied on the EDT.
   */
  private void updateServiceNameComboBox() {
    if (myEditorLanguageContribution != null) {
      final StatusPanel.Action action = myStatusPanel.progress(PROCESSING_MESSAGE, false);
      // Captures this load's number; a later load increments the field, so callbacks of this one
      // see a mismatch and only close their progress action.
      final int loadCount = ++myServiceNamesLoadCount;
      myConfigurationError = null;
      waitingForDockerComposeServiceName = true;

      final List<String> configurationFilesList = new ArrayList<>();
      final List<String> configurationFiles = myConfigurationFilesTextField.getConfigurationFiles();
      for (int i = 0; i < configurationFiles.size(); i++) {
        final String configurationFilePath = configurationFiles.get(i);
        if (Paths.get(configurationFilePath).toFile().exists()) {
          configurationFilesList.add(configurationFilePath);
        } else if (i == 0) {
          // Returns before the background task starts, so the service list is cleared right away
          // and no parse runs.
          handleComposeServiceNamesError(action, String.format("Base configuration file \"%s\" does not exist", configurationFilePath));
          return;
        }
      }

      DockerComposeConfigurationParserUtil.saveDockerComposeFiles(configurationFilesList);
      // Parsing reads files, so it runs off the EDT to keep the dialog responsive.
      ApplicationManager.getApplication().executeOnPooledThread(() -> {
        try {
          final DockerComposeCredentialsEditorLanguageContribution.DockerComposeConfigurationInfo info =
            myEditorLanguageContribution.getDockerComposeConfigurationInfo(configurationFilesList);
          List<String> serviceNameList = new ArrayList<>(info.getServices());
          // Sorts case-insensitively, so ["web", "Db", "api"] becomes ["api", "Db", "web"].
          serviceNameList.sort(String.CASE_INSENSITIVE_ORDER);
          // ModalityState.any() lets the update run while a modal dialog, such as the one hosting
          // this form, is open.
          ApplicationManager.getApplication().invokeAndWait(() -> {
            if (loadCount == myServiceNamesLoadCount) {
              handleComposeServiceNamesSuccess(action, serviceNameList);
            }
            else {
              action.done();
            }
          }, ModalityState.any());
        }
        catch (IOException | RuntimeException e) {
          LOG.info(e);
          ApplicationManager.getApplication().invokeAndWait(() -> {
            if (loadCount == myServiceNamesLoadCount) {
              handleComposeServiceNamesError(action, e.getMessage());
            }
            else {
              action.done();
            }
          }, ModalityState.any());
        }
      });
    }
  }

  /**
   * Remembers the current selection before the model is replaced and reselects it when the new
   * list contains it. mySelectedServiceName keeps its value even when the name is missing, so with
   * "web" selected, a reload to [api, db] loses the selection and a later reload to [web, db]
   * restores "web".
   */
  private void handleComposeServiceNamesSuccess(StatusPanel.Action action, List<String> serviceNameList) {
    final Object selected = myDockerComposeServiceNameComboBox.getSelectedItem();
    if (selected != null) {
      mySelectedServiceName = (String) selected;
    }
    myDockerComposeServiceNameComboBox.setModel(new CollectionComboBoxModel<>(serviceNameList));
    if (mySelectedServiceName != null && serviceNameList.contains(mySelectedServiceName)) {
      myDockerComposeServiceNameComboBox.setSelectedItem(mySelectedServiceName);
    }
    waitingForDockerComposeServiceName = false;
    action.done();
  }

  /**
   * Stores the message for validate, shows it in the status panel unless validate is running, and
   * empties the service list so no old service can be selected or saved.
   */
  private void handleComposeServiceNamesError(StatusPanel.Action action, String error) {
    myConfigurationError = error;
    if (!myValidationPhase) {
      action.failed(myConfigurationError);
    }
    myDockerComposeServiceNameComboBox.setModel(new CollectionComboBoxModel<>());
    waitingForDockerComposeServiceName = false;
  }

  public JPanel getMainPanel() {
    return myMainPanel;
  }

  /**
   * On the first selection only, fills in default compose file paths from the project base path.
   * The finally block clears the flag even when the base path is null or initialization throws, so
   * no retry happens.
   */
  @Override
  public void onSelected() {
    if (myProject != null && myConfigurationPathShouldBeInitialized) {
      try {
        final String projectBasePath = myProject.getBasePath();
        if (projectBasePath != null) {
          myConfigurationFilesTextField.initComposeFilePaths(projectBasePath);
        }
      } finally {
        myConfigurationPathShouldBeInitialized = false;
      }
    }
  }

  /**
   * Returns the first failing check in order: account, file list, last parse error, then service
   * list and selection. While a load is running, the service checks are skipped and null is
   * returned. The status panel is reset only when every check passes with no load in flight.
   */
  @Nullable
  @Override
  public ValidationInfo validate() {
    myValidationPhase = !waitingForDockerComposeServiceName;
    final RemoteServer<?> selectedAccount = myDockerAccountSelectionEditor.getSelectedAccount();
    if (selectedAccount == null) {
      return new ValidationInfo("Docker server is not selected", myDockerAccountSelectionEditor.getMainPanel());
    }
    if (myConfigurationFilesTextField.getConfigurationFiles().isEmpty()) {
      return new ValidationInfo("Configuration files are not chosen", myConfigurationFilesTextField);
    }
    if (StringUtil.isNotEmpty(myConfigurationError)) {
      return new ValidationInfo(myConfigurationError, myConfigurationFilesTextField);
    }
    if (!waitingForDockerComposeServiceName) {
      if (myDockerComposeServiceNameComboBox.getItemCount() == 0) {
        return new ValidationInfo("No services defined in the configuration file(s)", myDockerComposeServiceNameComboBox);
      }
      final String serviceName = (String) myDockerComposeServiceNameComboBox.getSelectedItem();
      if (StringUtil.isEmpty(serviceName)) {
        return new ValidationInfo("Service name is not selected", myDockerComposeServiceNameComboBox);
      }
      myStatusPanel.resetState();
    }
    return null;
  }

  /**
   * Runs at the start of $$$setupUI$$$ so the text field exists before the layout adds it; every
   * change to its files reloads the service list.
   */
  private void createUIComponents() {
    myConfigurationFilesTextField = new DockerComposeFilesTextField(myProject);
    myConfigurationFilesTextField.addChangeListener(new ChangeListener() {
      @Override
      public void stateChanged(ChangeEvent e) {
        updateServiceNameComboBox();
      }
    });
  }

  @Nullable
  @Override
  public JComponent getAnchor() {
    return myAnchor;
  }

  @Override
  public void setAnchor(@Nullable JComponent anchor) {
    // Passes the anchor to both label-bearing components, and invalidate makes the
    // environment-variables row lay itself out again with the new label width.
    myAnchor = anchor;
    myConfigurationFilesLabel.setAnchor(anchor);
    myEnvsComponent.setAnchor(anchor);
    myEnvsComponent.invalidate();
  }

  /**
   * Matches by reference equality against the registered extensions and returns the first match,
   * or null when no extension wraps this language contribution.
   */
  private static @Nullable DockerComposeCredentialsEditorLanguageContribution<?> findEditorContribution(
    @NotNull CredentialsLanguageContribution languageContribution) {
    for (DockerComposeCredentialsEditorLanguageContribution<?> contribution : DockerComposeCredentialsEditorLanguageContribution.EP_NAME.getExtensions()) {
      if (contribution.getLanguageContribution() == languageContribution) {
        return contribution;
      }
    }
    return null;
  }

  /**
   * The account name is null when no server is selected, and the service name is null when the
   * combo box has no selection. The file list is copied so later edits in the text field do not
   * change the holder.
   */
  @Override
  public void saveCredentials(DockerComposeCredentialsHolder credentials) {
    final RemoteServer<?> account = myDockerAccountSelectionEditor.getSelectedAccount();
    final String accountName = account == null ? null : account.getName();
    credentials.setAccountName(accountName);
    credentials.setComposeFilePaths(new ArrayList<>(myConfigurationFilesTextField.getConfigurationFiles()));
    credentials.setComposeServiceName((String) myDockerComposeServiceNameComboBox.getSelectedItem());
    // The remote project path is always this fixed value, whatever the form shows.
    credentials.setRemoteProjectPath("/opt/project");
    credentials.setEnvs(myEnvsComponent.getEnvData());
  }

  @Override
  public void init(DockerComposeCredentialsHolder credentials) {
    // Cleared first so a later onSelected does not replace the loaded paths with project defaults.
    myConfigurationPathShouldBeInitialized = false;
    // Set before the file paths so a service-list reload keeps the saved service selected when it
    // is in the list.
    mySelectedServiceName = credentials.getComposeServiceName();
    myDockerAccountSelectionEditor.setSelectedAccount(credentials.getAccountName());
    myConfigurationFilesTextField.initComposeFilePaths(credentials.getComposeFilePaths());
    myDockerComposeServiceNameComboBox.setSelectedItem(credentials.getComposeServiceName());
    myEnvsComponent.setEnvData(credentials.getEnvs());
  }

  /**
   * Lays out a 5-row, 2-column grid: row 0 server, row 1 configuration files, row 2 service, row 3
   * environment variables across both columns, and row 4 a spacer that takes any extra height.
   */
  private void $$$setupUI$$$() {
    createUIComponents();
    myMainPanel = new JPanel();
    myMainPanel.setLayout(new GridLayoutManager(5, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    final JLabel label1 = new JBLabel();
    label1.setText("Server:");
    myMainPanel.add(label1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final Spacer spacer1 = new Spacer();
    myMainPanel.add(spacer1, new GridConstraints(4, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
    myDockerAccountSelectionPlaceHolder = new JPanel();
    myDockerAccountSelectionPlaceHolder.setLayout(new BorderLayout(0, 0));
    myMainPanel.add(myDockerAccountSelectionPlaceHolder, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    final JLabel label2 = new JBLabel();
    label2.setText("Service:");
    myMainPanel.add(label2, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myDockerComposeServiceNameComboBox = new ComboBox();
    final DefaultComboBoxModel defaultComboBoxModel1 = new DefaultComboBoxModel();
    myDockerComposeServiceNameComboBox.setModel(defaultComboBoxModel1);
    myMainPanel.add(myDockerComposeServiceNameComboBox, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myEnvsComponent = new EnvironmentVariablesComponent();
    myEnvsComponent.setLabelLocation("West");
    myEnvsComponent.setText("&Environment variables");
    myMainPanel.add(myEnvsComponent, new GridConstraints(3, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    final JPanel panel1 = new JPanel();
    panel1.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    myMainPanel.add(panel1, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    panel1.add(myConfigurationFilesTextField, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    myConfigurationFilesLabel = new JBLabel();
    myConfigurationFilesLabel.setText("Configuration file(s):");
    myMainPanel.add(myConfigurationFilesLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
  }

  public JComponent $$$getRootComponent$$$() {
    return myMainPanel;
  }
}
