/*
 * A Swing form for Docker Compose credentials, with fields for a Docker account, a configuration
 * file or folder path and a service name. Each edit of the path reads the configuration through
 * the language contribution that matches the one passed to the constructor. The service names it
 * finds fill the combo box, and progress or failure is shown on the shared status panel. validate
 * checks the form in a fixed order. init and saveCredentials copy values between the form and a
 * credentials holder, and onSelected fills in the project base path once unless init has already
 * run.
 */
package com.intellij.docker.remote;

import com.intellij.docker.DockerCloudType;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remote.ext.CredentialsEditor;
import com.intellij.remote.ext.CredentialsLanguageContribution;
import com.intellij.remoteServer.configuration.RemoteServer;
import com.intellij.remoteServer.util.CloudAccountSelectionEditor;
import com.intellij.ui.CollectionComboBoxModel;
import com.intellij.ui.DocumentAdapter;
import com.intellij.ui.components.JBLabel;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.jetbrains.plugins.remotesdk.ui.StatusPanel;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DockerComposeCredentialsEditor implements CredentialsEditor<DockerComposeCredentialsHolder> {
  private static final Logger LOG = Logger.getInstance(DockerComposeCredentialsEditor.class);

  private JPanel myMainPanel;
  private JPanel myDockerAccountSelectionPlaceHolder;
  private ComboBox<String> myDockerComposeServiceNameComboBox;
  private TextFieldWithBrowseButton myDockerComposeConfigurationFileField;

  @Nullable
  private final Project myProject;
  @Nullable
  private final DockerComposeCredentialsEditorLanguageContribution<?> myEditorLanguageContribution;
  private final CloudAccountSelectionEditor myDockerAccountSelectionEditor;
  /**
   * Stays true until onSelected or init runs, so the project base path is only a first default and
   * never replaces a path loaded from credentials.
   */
  private boolean myConfigurationPathShouldBeInitialized = true;
  private @NotNull final StatusPanel myStatusPanel;
  /**
   * Message from the last failed configuration read, or null after a successful read or an empty
   * path; validate reports it as an error.
   */
  private String myConfigurationError;
  /**
   * Set by validate and never cleared in this class, so once validation has run, read failures are
   * only recorded here and are no longer shown as failed status.
   */
  private boolean myValidationPhase;

  public DockerComposeCredentialsEditor(@Nullable final Project project,
                                        @NotNull final CredentialsLanguageContribution languageContribution,
                                        @NotNull StatusPanel statusPanel) {
    myProject = project;
    myStatusPanel = statusPanel;
    // Must run before the lines below, which use the placeholder panel and the fields this
    // creates.
    $$$setupUI$$$();

    // May be null when no registered extension matches; then every path edit leaves the service
    // list empty.
    myEditorLanguageContribution = findEditorContribution(languageContribution);

    myDockerAccountSelectionEditor = new CloudAccountSelectionEditor(Collections.singletonList(DockerCloudType.getInstance()));
    myDockerAccountSelectionPlaceHolder.add(myDockerAccountSelectionEditor.getMainPanel());

    myDockerComposeConfigurationFileField.addBrowseFolderListener("Select Docker Compose Configuration File", null, null,
                                                                  FileChooserDescriptorFactory.createSingleFileOrFolderDescriptor());

    // Any text change re-reads the configuration right away, including changes made by setText in
    // onSelected and init.
    myDockerComposeConfigurationFileField.getTextField().getDocument().addDocumentListener(new DocumentAdapter() {
      @Override
      protected void textChanged(DocumentEvent e) {
        updateServiceNameComboBox();
      }
    });
  }

  private void updateServiceNameComboBox() {
    // The action must be finished once, by done, doneWithResult or failed; reported records
    // whether a branch did so, and the finally block closes it otherwise.
    StatusPanel.Action action = myStatusPanel.progress("Processing Docker Compose configuration...");
    // Starts empty so that an empty path, a missing contribution or a failed read clears the
    // previous service list.
    CollectionComboBoxModel<String> model = new CollectionComboBoxModel<>();
    boolean reported = false;
    // Cleared first so an error from an earlier path cannot make validate fail for the current
    // one.
    myConfigurationError = null;
    try {
      String configurationFilePath = myDockerComposeConfigurationFileField.getText();
      if (StringUtil.isNotEmpty(configurationFilePath) && myEditorLanguageContribution != null) {
        DockerComposeCredentialsEditorLanguageContribution.DockerComposeConfigurationInfo info =
          myEditorLanguageContribution.getDockerComposeConfigurationInfo(configurationFilePath);
        List<String> services = new ArrayList<>(info.getServices());
        List<Path> files = info.getConfigurationFiles();
        // Case-insensitive order, so "db", "Web" and "worker" are listed in that order.
        services.sort(String.CASE_INSENSITIVE_ORDER);
        model = new CollectionComboBoxModel<>(services);
        // When the only file read is exactly the typed path, no message is needed; when the path
        // is a folder or resolves to other files, those files are named.
        if (info.getConfigurationFiles().size() == 1 &&
            info.getConfigurationFiles().get(0).equals(Paths.get(configurationFilePath))) {
          action.done();
        }
        else {
          // With two files, docker-compose.yml and docker-compose.override.yml, this gives
          // "Configuration files 'docker-compose.yml', 'docker-compose.override.yml' will be
          // used"; with one file, the choice pattern gives "file". Only file names are shown, not
          // folders.
          action.doneWithResult(MessageFormat.format("Configuration {0,choice,1#file|1<files} {1} will be used", files.size(),
                                                     files.stream().map(Path::getFileName).map(Path::toString).map(s -> "'" + s + "'")
                                                       .collect(Collectors.joining(", "))));
        }
        reported = true;
      }
    }
    catch (FileNotFoundException e) {
      LOG.debug(e);
      myConfigurationError = e.getMessage();
      // During validation no failure is shown, and reported stays false, so the finally block
      // calls done and validate returns the recorded error instead.
      if (!myValidationPhase) action.failed(myConfigurationError);
      reported = !myValidationPhase;
    }
    catch (IOException | RuntimeException e) {
      LOG.debug(e);
      myConfigurationError = e.getMessage();
      if (!myValidationPhase) action.failed(myConfigurationError);
      reported = !myValidationPhase;
    }
    finally {
      // Runs in finally so the combo box reflects the latest attempt even when a RuntimeException
      // ends the read.
      myDockerComposeServiceNameComboBox.setModel(model);
      if (!reported) action.done();
    }
  }

  public JPanel getMainPanel() {
    return myMainPanel;
  }

  @Override
  public void onSelected() {
    if (myProject != null && myConfigurationPathShouldBeInitialized) {
      try {
        // Goes through the document listener, so the project folder is read as a configuration at
        // once.
        myDockerComposeConfigurationFileField.setText(myProject.getBasePath());
      }
      finally {
        // In finally so the default is tried only once, even if setting the text or the read it
        // triggers throws.
        myConfigurationPathShouldBeInitialized = false;
      }
    }
  }

  @Override
  public ValidationInfo validate() {
    // From here on, read failures go to myConfigurationError only.
    myValidationPhase = true;
    RemoteServer<?> selectedAccount = myDockerAccountSelectionEditor.getSelectedAccount();
    // The checks run in order and the first failure wins; each one resets the status panel and
    // attaches its message to the component that needs fixing.
    if (selectedAccount == null) {
      myStatusPanel.resetState();
      return new ValidationInfo("Docker account is not selected", myDockerAccountSelectionEditor.getMainPanel());
    }

    if (StringUtil.isEmpty(myDockerComposeConfigurationFileField.getText())) {
      myStatusPanel.resetState();
      return new ValidationInfo("Configuration file is not selected", myDockerComposeConfigurationFileField);
    }

    if (StringUtil.isNotEmpty(myConfigurationError)) {
      myStatusPanel.resetState();
      return new ValidationInfo(myConfigurationError, myDockerComposeConfigurationFileField);
    }

    if (myDockerComposeServiceNameComboBox.getItemCount() == 0) {
      myStatusPanel.resetState();
      return new ValidationInfo("No services defined in the configuration file", myDockerComposeServiceNameComboBox);
    }

    // May be null when nothing is selected, which the empty check below catches.
    String serviceName = (String)myDockerComposeServiceNameComboBox.getSelectedItem();
    if (StringUtil.isEmpty(serviceName)) {
      myStatusPanel.resetState();
      return new ValidationInfo("Service name is not selected", myDockerComposeServiceNameComboBox);
    }

    // A null result means the form is valid.
    return null;
  }

  @Nullable
  private static DockerComposeCredentialsEditorLanguageContribution<?> findEditorContribution(
    @NotNull CredentialsLanguageContribution languageContribution) {
    for (DockerComposeCredentialsEditorLanguageContribution<?> o : DockerComposeCredentialsEditorLanguageContribution.EP_NAME.getExtensions()) {
      // Compares by identity, so only the exact contribution instance matches; the first match is
      // returned.
      if (o.getLanguageContribution() == languageContribution) return o;
    }
    return null;
  }

  @Override
  public void saveCredentials(DockerComposeCredentialsHolder credentials) {
    RemoteServer<?> account = myDockerAccountSelectionEditor.getSelectedAccount();
    // With no selected account, a null name is stored.
    String accountName = account == null ? null : account.getName();
    credentials.setAccountName(accountName);
    credentials.setComposeFilePath(myDockerComposeConfigurationFileField.getText());
    credentials.setComposeServiceName((String)myDockerComposeServiceNameComboBox.getSelectedItem());
    // The same remote project path is stored whatever the form holds.
    credentials.setRemoteProjectPath("/opt/project");
  }

  @Override
  public void init(DockerComposeCredentialsHolder credentials) {
    // Keeps onSelected from replacing the loaded path with the project base path.
    myConfigurationPathShouldBeInitialized = false;
    myDockerAccountSelectionEditor.setSelectedAccount(credentials.getAccountName());
    // Setting the path reloads the service list through the document listener, so it must come
    // before the service name is selected.
    myDockerComposeConfigurationFileField.setText(credentials.getComposeFilePath());
    myDockerComposeServiceNameComboBox.setSelectedItem(credentials.getComposeServiceName());
  }

  // Builds the form: server selector, configuration file field and service name combo box
  private void $$$setupUI$$$() {
    JPanel panel = new JPanel();
    myMainPanel = panel;
    // Four rows and two columns: three label and field rows, then a spacer row.
    panel.setLayout(new GridLayoutManager(4, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    JLabel label = new JBLabel();
    label.setText("Server:");
    panel.add(label, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null));
    // The spacer sits in row 3 and spans both columns, below the three fields.
    panel.add(new Spacer(), new GridConstraints(3, 0, 1, 2, 0, 2, 1, 6, null, null, null));
    JPanel panel1 = new JPanel();
    myDockerAccountSelectionPlaceHolder = panel1;
    // BorderLayout holds the account selection panel that the constructor adds.
    panel1.setLayout(new BorderLayout(0, 0));
    panel.add(panel1, new GridConstraints(0, 1, 1, 1, 0, 3, 3, 3, null, null, null));
    JLabel label1 = new JBLabel();
    label1.setText("Configuration:");
    panel.add(label1, new GridConstraints(1, 0, 1, 1, 8, 0, 0, 0, null, null, null));
    TextFieldWithBrowseButton button = new TextFieldWithBrowseButton();
    myDockerComposeConfigurationFileField = button;
    panel.add(button, new GridConstraints(1, 1, 1, 1, 0, 1, 6, 0, null, null, null));
    JLabel label2 = new JBLabel();
    label2.setText("Service name:");
    panel.add(label2, new GridConstraints(2, 0, 1, 1, 8, 0, 0, 0, null, null, null));
    ComboBox<String> box = new ComboBox<>();
    myDockerComposeServiceNameComboBox = box;
    panel.add(box, new GridConstraints(2, 1, 1, 1, 0, 1, 2, 0, null, null, null));
  }

  public JComponent $$$getRootComponent$$$() {
    // Returns the same panel as getMainPanel.
    return myMainPanel;
  }
}
