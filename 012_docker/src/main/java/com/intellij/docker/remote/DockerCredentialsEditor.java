/*
 * Edits Docker credentials through a form with a cloud-account selector and an editable image-name
 * combo box, copying values between the form and a DockerCredentialsHolder via init and
 * saveCredentials. Choosing an account, or calling init or onSelected, runs
 * updateDockerImagesCombo, which lists images on a pooled thread and fills the combo back on the
 * UI thread, reporting progress in the shared StatusPanel. A pending image name carries the wanted
 * selection across that asynchronous refresh. If listing fails because a Docker Machine is
 * stopped, the user is asked whether to start it, and listing is retried once it starts. Images
 * are only listed when a language-specific editor contribution matches the given language
 * contribution.
 */
package com.intellij.docker.remote;

import com.intellij.docker.DockerCloudConfiguration;
import com.intellij.docker.DockerCloudType;
import com.intellij.docker.machine.DockerMachineNotStartedException;
import com.intellij.docker.machine.DockerMachineUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remote.ext.CredentialsEditor;
import com.intellij.remote.ext.CredentialsLanguageContribution;
import com.intellij.remoteServer.configuration.RemoteServer;
import com.intellij.remoteServer.util.CloudAccountSelectionEditor;
import com.intellij.ui.CollectionComboBoxModel;
import com.intellij.ui.components.JBLabel;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.plugins.remotesdk.ui.StatusPanel;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DockerCredentialsEditor implements CredentialsEditor<DockerCredentialsHolder> {
  private static final Logger LOG = Logger.getInstance(DockerCredentialsEditor.class);
  /**
   * Remote project path written into every saved credential; saveCredentials always uses this
   * value and never one from the form.
   */
  public static final String DEFAULT_DOCKER_PROJECT_PATH = "/opt/project";
  /**
   * Fallback image name returned by the base getDefaultImageName, used when listing yields no
   * images and no name is pending.
   */
  protected static final String DEFAULT_DOCKER_IMAGE_NAME = "python:3";
  private JBLabel myDockerImageLabel;
  private ComboBox myDockerImageCombo;
  private JPanel myDockerAccountSelectionPlaceHolder;
  private JPanel myMainPanel;
  /**
   * Null when no registered extension matches the language contribution; then init and onSelected
   * do nothing and the image list is never loaded.
   */
  @Nullable private final DockerCredentialsEditorLanguageContribution<?> myEditorLanguageContribution;
  private final StatusPanel myStatusPanel;
  private final CloudAccountSelectionEditor myDockerAccountSelectionEditor;
  /**
   * Set while init selects an account itself, so the selection listener does not start a second,
   * duplicate listing; init runs the listing directly.
   */
  private boolean mySuppressDockerAccountSelectedEvent = false;
  /**
   * Image name to select when the next listing completes; cleared once applied, so it survives the
   * combo model being replaced.
   */
  private String myDockerImageNameToBeSelected;

  public DockerCredentialsEditor(@NotNull CredentialsLanguageContribution languageContribution, @NotNull StatusPanel statusPanel) {
    // Must run first, because it creates the placeholder panel and the combo that the following
    // lines use.
    $$$setupUI$$$();
    myEditorLanguageContribution = findEditorContribution(languageContribution);
    myStatusPanel = statusPanel;
    myDockerAccountSelectionEditor = new CloudAccountSelectionEditor(Collections.singletonList(DockerCloudType.getInstance()));
    myDockerAccountSelectionPlaceHolder.add(myDockerAccountSelectionEditor.getMainPanel());
    // Account changes made by the user refresh the image list; the flag skips this while init is
    // setting the account.
    myDockerAccountSelectionEditor.setAccountSelectionListener(() -> {
      if (!mySuppressDockerAccountSelectedEvent) {
        final RemoteServer<?> account = myDockerAccountSelectionEditor.getSelectedAccount();
        if (account != null) {
          LOG.debug("Docker account selected: " + account.getName());
        }
        onSelected();
      }
    });
  }

  @Nullable
  private static DockerCredentialsEditorLanguageContribution findEditorContribution(@NotNull CredentialsLanguageContribution languageContribution) {
    for (DockerCredentialsEditorLanguageContribution o : DockerCredentialsEditorLanguageContribution.EP_NAME.getExtensions()) {
      if (o.getLanguageContribution() == languageContribution) {
        return o;
      }
    }
    return null;
  }

  public JPanel getMainPanel() {
    return myMainPanel;
  }

  public void onSelected() {
    if (myEditorLanguageContribution != null) {
      updateDockerImagesCombo(myEditorLanguageContribution);
    }
  }

  /**
   * Returns null when the form is valid; the account is checked first, so with neither account nor
   * image only the account error is reported.
   */
  public ValidationInfo validate() {
    final RemoteServer<?> selectedAccount = myDockerAccountSelectionEditor.getSelectedAccount();
    if (selectedAccount == null) {
      return new ValidationInfo("Docker account is not selected", myDockerAccountSelectionEditor.getMainPanel());
    }
    // The combo is editable, so the selected item is whatever text was typed or picked; null or
    // empty text fails.
    if (StringUtil.isEmpty((String)myDockerImageCombo.getSelectedItem())) {
      return new ValidationInfo("Docker image name is not specified", myDockerImageCombo);
    }
    return null;
  }

  @Override
  public void saveCredentials(DockerCredentialsHolder credentials) {
    // java -> credentials

    final RemoteServer<?> account = myDockerAccountSelectionEditor.getSelectedAccount();
    final String accountName = account == null ? null : account.getName();

    final String imageName = StringUtil.notNullize((String)myDockerImageCombo.getSelectedItem());
    // The container name is always cleared on save.
    final String containerName = null;

    credentials.setAccountName(accountName);
    credentials.setImageName(imageName);
    credentials.setContainerName(containerName);
    credentials.setRemoteProjectPath(DEFAULT_DOCKER_PROJECT_PATH);
  }

  @Override
  public void init(DockerCredentialsHolder credentials) {
    // Without a matching contribution, nothing from the credentials is loaded into the form.
    if (myEditorLanguageContribution != null) {
      // credentials -> java
      myDockerImageNameToBeSelected = credentials.getImageName();

      // init accounts combo box
      mySuppressDockerAccountSelectedEvent = true;
      // The finally block re-enables the listener even if selecting the account or starting the
      // listing throws.
      try {
        myDockerAccountSelectionEditor.setSelectedAccount(credentials.getAccountName());

        // this updates images
        updateDockerImagesCombo(myEditorLanguageContribution);
      }
      finally {
        mySuppressDockerAccountSelectedEvent = false;
      }
    }
  }

  /**
   * Does nothing without a selected account. Otherwise it disables the combo, lists images on a
   * pooled thread, then on the UI thread replaces the model and re-enables it; each failure path
   * also re-enables the combo and marks the status action failed.
   */
  private void updateDockerImagesCombo(@NotNull final DockerCredentialsEditorLanguageContribution<?> editorLanguageContribution) {
    final RemoteServer<?> account = myDockerAccountSelectionEditor.getSelectedAccount();
    if (account == null) {
      return;
    }

    LOG.debug("Listing images for Docker account: " + account.getName());
    final StatusPanel.Action listImagesAction = myStatusPanel.progress("Listing Docker images...");

    // With no name pending, the current selection, such as text the user typed, is kept so it can
    // be restored after the model is replaced.
    if (myDockerImageNameToBeSelected == null) {
      myDockerImageNameToBeSelected = (String) myDockerImageCombo.getSelectedItem();
    }

    // Disabled while listing so the user cannot edit a selection that is about to be overwritten.
    myDockerImageCombo.setEnabled(false);
    ApplicationManager.getApplication().executeOnPooledThread(() -> {
      try {
        final List<String[]> images = editorLanguageContribution.getImages((RemoteServer<DockerCloudConfiguration>)account);
        final List<String> collectedImages = ContainerUtil.newArrayList();
        // Each array holds one image's repository tags and they are flattened, so an image tagged
        // a and b yields two entries.
        for (String[] repoTags : images) {
          collectedImages.addAll(Arrays.asList(repoTags));
        }
        listImagesAction.done();
        LOG.debug("Docker images collected: " + collectedImages);

        // Swing components are touched only on the UI thread; using the main panel's modality lets
        // this run while a dialog containing the panel is open.
        ApplicationManager.getApplication().invokeLater(() -> {
          LOG.debug("Populating Docker images combo box: " + collectedImages);

          myDockerImageCombo.setModel(new CollectionComboBoxModel(collectedImages));
          // A pending name wins even if it is absent from the list, since the combo is editable;
          // the default name is used only when the list is empty and nothing is pending.
          if (myDockerImageNameToBeSelected != null) {
            myDockerImageCombo.setSelectedItem(myDockerImageNameToBeSelected);
            myDockerImageNameToBeSelected = null;
          }
          else if (collectedImages.isEmpty()) {
            myDockerImageCombo.setSelectedItem(editorLanguageContribution.getDefaultImageName());
          }
          myDockerImageCombo.setEnabled(true);
        }, ModalityState.stateForComponent(getMainPanel()));
      }
      catch (DockerMachineNotStartedException e) {
        LOG.debug("Docker Machine stopped: " + e.getMachineName());
        // likely docker machine is stopped
        ApplicationManager.getApplication().invokeLater(() -> {
          if (userAcceptedStartDockerMachineDialog(e.getMachineName())) {
            boolean machineStarted = false;
            try {
              LOG.debug("Starting Docker Machine: " + e.getMachineName());
              // On success the old status action is closed and a fresh listing starts, which
              // creates its own progress action and disables the combo again.
              DockerMachineUtil.startMachineWithProgressIndicator(null, e.getMachineName());
              machineStarted = true;
              listImagesAction.done();
            }
            catch (RuntimeException ex) {
              // A failed start is reported and the combo re-enabled; no retry follows.
              listImagesAction.failed(ex.getMessage());
              myDockerImageCombo.setEnabled(true);
            }
            if (machineStarted) {
              // docker machine started, try to collect docker images again
              updateDockerImagesCombo(editorLanguageContribution);
            }
          }
          else {
            listImagesAction.failed(e.getMessage());
            myDockerImageCombo.setEnabled(true);
          }
        }, ModalityState.stateForComponent(getMainPanel()), o -> !getMainPanel().isShowing());
      }
      catch (RuntimeException e) {
        // The status is marked failed from the pooled thread; only the combo re-enable is posted
        // to the UI thread.
        listImagesAction.failed(e.getMessage());
        ApplicationManager.getApplication().invokeLater(() -> myDockerImageCombo.setEnabled(true),
                                                        ModalityState.stateForComponent(getMainPanel()));
      }
    });
  }

  private static boolean userAcceptedStartDockerMachineDialog(@NotNull String machineName) {
    final String message = "Do you want to start Docker Machine '" + machineName + "'?";
    // Modal yes/no question with no parent project; true only when the user chooses Yes.
    return Messages.showYesNoDialog((Project)null, message, "Docker Machine Not Running", Messages.getQuestionIcon()) == Messages.YES;
  }

  // builds the form: account selector row, image name row and a bottom spacer
  private void $$$setupUI$$$() {
    final JPanel mainPanel = new JPanel();
    myMainPanel = mainPanel;
    // Three rows by two columns: labels on the left, fields on the right.
    mainPanel.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));

    final JPanel accountPlaceHolder = new JPanel();
    myDockerAccountSelectionPlaceHolder = accountPlaceHolder;
    accountPlaceHolder.setLayout(new BorderLayout(0, 0));
    // Row 0, column 1 holds the account editor added by the constructor.
    mainPanel.add(accountPlaceHolder, new GridConstraints(0, 1, 1, 1, 0, 3, 3, 3, null, null, null));

    final JBLabel imageLabel = new JBLabel();
    myDockerImageLabel = imageLabel;
    ((JLabel)imageLabel).setText("Image name:");
    mainPanel.add(imageLabel, new GridConstraints(1, 0, 1, 1, 8, 0, 0, 0, null, null, null));

    final ComboBox imageCombo = new ComboBox();
    myDockerImageCombo = imageCombo;
    ((JComboBox)imageCombo).setEditable(true);
    mainPanel.add(imageCombo, new GridConstraints(1, 1, 1, 1, 0, 1, 2, 0, null, null, null));

    // The spacer in the last row takes up spare vertical space so the two rows stay at the top.
    mainPanel.add(new Spacer(), new GridConstraints(2, 0, 1, 1, 0, 2, 1, 6, null, null, null));

    final JLabel serverLabel = new JBLabel();
    serverLabel.setText("Server:");
    mainPanel.add(serverLabel, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null));
  }

  /**
   * Returns the same panel as getMainPanel.
   */
  public JComponent $$$getRootComponent$$$() {
    return myMainPanel;
  }
}
