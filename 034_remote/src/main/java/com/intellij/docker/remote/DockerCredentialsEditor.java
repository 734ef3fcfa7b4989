/*
 * Edits the Docker credentials for a remote interpreter: a Docker server account chosen through an
 * embedded account selector, and an image name in an editable combo box. The combo is filled by
 * asking the matching language contribution for the images on the selected server. That listing
 * runs on a pooled thread, and the result is applied back on the event thread. The pending image
 * name and the suppress flag carry state between init, the account listener and the asynchronous
 * listing. If the server reports a stopped Docker Machine, the user is offered to start it, and
 * the listing is retried after a successful start.
 */
package com.intellij.docker.remote;

import com.intellij.docker.DockerCloudConfiguration;
import com.intellij.docker.DockerCloudType;
import com.intellij.docker.machine.DockerMachineNotStartedException;
import com.intellij.docker.machine.DockerMachineUtil;
import com.intellij.openapi.application.Application;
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
import com.intellij.remoteServer.util.ServerRuntimeException;
import com.intellij.ui.CollectionComboBoxModel;
import com.intellij.ui.PanelWithAnchor;
import com.intellij.ui.components.JBLabel;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.jetbrains.plugins.remotesdk.ui.StatusPanel;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Also acts as a PanelWithAnchor, so its image label can line up with labels of surrounding
 * panels.
 */
public class DockerCredentialsEditor implements CredentialsEditor<DockerCredentialsHolder>, PanelWithAnchor {
  private static final Logger LOG = Logger.getInstance(DockerCredentialsEditor.class);

  public static final String DEFAULT_DOCKER_PROJECT_PATH = "/opt/project";
  protected static final String DEFAULT_DOCKER_IMAGE_NAME = "python:3";

  private ComboBox myDockerImageCombo;
  private JPanel myDockerAccountSelectionPlaceHolder;
  private JPanel myMainPanel;
  private JBLabel myImageLabel;
  @Nullable
  private final DockerCredentialsEditorLanguageContribution<?> myEditorLanguageContribution;
  private final StatusPanel myStatusPanel;
  private final CloudAccountSelectionEditor myDockerAccountSelectionEditor;

  /**
   * True only inside init, so that setting the stored account there does not trigger a second
   * listing through the account listener.
   */
  private boolean mySuppressDockerAccountSelectedEvent = false;
  /**
   * Image name to reselect once the asynchronous listing replaces the combo model; it is set by
   * init or captured from the combo, and cleared when the listing is applied.
   */
  private String myDockerImageNameToBeSelected;
  @Nullable
  private JComponent myAnchor;

  public DockerCredentialsEditor(@NotNull CredentialsLanguageContribution languageContribution, @NotNull StatusPanel statusPanel) {
    // Must run first, because it assigns the placeholder panel and the combo used below.
    $$$setupUI$$$();
    myEditorLanguageContribution = findEditorContribution(languageContribution);
    myStatusPanel = statusPanel;

    myDockerAccountSelectionEditor = new CloudAccountSelectionEditor(Collections.singletonList(DockerCloudType.getInstance()));

    myDockerAccountSelectionPlaceHolder.add(myDockerAccountSelectionEditor.getMainPanel());
    // A user-driven account change logs the new account and relists images; changes made by init
    // are ignored through the suppress flag.
    myDockerAccountSelectionEditor.setAccountSelectionListener(() -> {
      if (!mySuppressDockerAccountSelectedEvent) {
        RemoteServer<?> account = myDockerAccountSelectionEditor.getSelectedAccount();
        if (account != null) {
          LOG.debug("Docker account selected: " + account.getName());
        }
        DockerCredentialsEditor.this.onSelected();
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
    myAnchor = anchor;
    myImageLabel.setAnchor(anchor);
  }

  @Nullable
  private static DockerCredentialsEditorLanguageContribution findEditorContribution(@NotNull CredentialsLanguageContribution languageContribution) {
    for (DockerCredentialsEditorLanguageContribution contribution : DockerCredentialsEditorLanguageContribution.EP_NAME.getExtensions()) {
      if (contribution.getLanguageContribution() == languageContribution) {
        return contribution;
      }
    }
    return null;
  }

  @Override
  public JPanel getMainPanel() {
    return myMainPanel;
  }

  public void onSelected() {
    if (myEditorLanguageContribution != null) {
      updateDockerImagesCombo(myEditorLanguageContribution);
    }
  }

  @Override
  public ValidationInfo validate() {
    RemoteServer<?> selectedAccount = myDockerAccountSelectionEditor.getSelectedAccount();
    if (selectedAccount == null) {
      return new ValidationInfo("Docker server is not selected", myDockerAccountSelectionEditor.getMainPanel());
    }
    if (StringUtil.isEmpty((String)myDockerImageCombo.getSelectedItem())) {
      return new ValidationInfo("Docker image name is not specified", myDockerImageCombo);
    }
    return null;
  }

  @Override
  public void saveCredentials(DockerCredentialsHolder credentials) {
    RemoteServer<?> account = myDockerAccountSelectionEditor.getSelectedAccount();
    String accountName = (account == null) ? null : account.getName();
    String imageName = StringUtil.notNullize((String)myDockerImageCombo.getSelectedItem());
    credentials.setAccountName(accountName);
    credentials.setImageName(imageName);
    credentials.setRemoteProjectPath(DEFAULT_DOCKER_PROJECT_PATH);
  }

  @Override
  public void init(DockerCredentialsHolder credentials) {
    if (myEditorLanguageContribution != null) {
      myDockerImageNameToBeSelected = credentials.getImageName();
      mySuppressDockerAccountSelectedEvent = true;
      try {
        myDockerAccountSelectionEditor.setSelectedAccount(credentials.getAccountName());
        updateDockerImagesCombo(myEditorLanguageContribution);
      }
      finally {
        mySuppressDockerAccountSelectedEvent = false;
      }
    }
  }

  private void updateDockerImagesCombo(@NotNull DockerCredentialsEditorLanguageContribution<?> editorLanguageContribution) {
    // Returns without listing when no account is selected, leaving the combo and any pending name
    // unchanged.
    RemoteServer<DockerCloudConfiguration> account = (RemoteServer<DockerCloudConfiguration>)myDockerAccountSelectionEditor.getSelectedAccount();
    if (account == null) {
      return;
    }
    LOG.debug("Listing images for Docker account: " + account.getName());

    // Without a pending name, the text currently in the combo is remembered so it survives the
    // model replacement. Otherwise the pending name is shown at once while the listing runs.
    if (myDockerImageNameToBeSelected == null) {
      myDockerImageNameToBeSelected = (String)myDockerImageCombo.getSelectedItem();
    } else {
      myDockerImageCombo.setSelectedItem(myDockerImageNameToBeSelected);
    }

    // Listing waits until the panel is on screen, so the stopped-machine dialog and progress
    // appear over a visible dialog.
    if (myMainPanel.isShowing()) {
      doUpdateImageList(editorLanguageContribution, account);
    } else {
      myMainPanel.addHierarchyListener(new HierarchyListener() {
        @Override
        public void hierarchyChanged(HierarchyEvent e) {
          // Bit test for the SHOWING_CHANGED flag; other hierarchy changes are ignored.
          if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) > 0) {
            Runnable runnable = () ->
                doUpdateImageList(editorLanguageContribution, account);
            Application app = ApplicationManager.getApplication();
            if (app.isDispatchThread()) {
              // NOTE Wait till the dialog appears before listing images.
              app.invokeLater(runnable, ModalityState.current());
            }

            // The listener removes itself after the first showing change, so each deferred call
            // lists at most once.
            myMainPanel.removeHierarchyListener(this);
          }
        }
      });
    }
  }

  private void doUpdateImageList(@NotNull DockerCredentialsEditorLanguageContribution<?> editorLanguageContribution,
                                 RemoteServer<DockerCloudConfiguration> account) {
    StatusPanel.Action listImagesAction = myStatusPanel.progress("Listing Docker images...");
    // The combo is re-enabled once a listing has been applied on the event thread, or has failed.
    myDockerImageCombo.setEnabled(false);
    ApplicationManager.getApplication().executeOnPooledThread(() -> {
      try {
        // Each array holds the repo tags of one image and the arrays are flattened in order, e.g.
        // [["a:1","a:latest"],["b:2"]] gives ["a:1","a:latest","b:2"].
        List<String[]> images = editorLanguageContribution.getImages(account.getConfiguration());
        List<String> collectedImages = new ArrayList<>();
        for (String[] repoTags : images) {
          collectedImages.addAll(Arrays.asList(repoTags));
        }
        listImagesAction.done();
        LOG.debug("Docker images collected: " + collectedImages);
        // Swing state is touched only on the event thread, with the modality of this panel so it
        // runs while the dialog is open.
        ApplicationManager.getApplication().invokeLater(() -> {
          LOG.debug("Populating Docker images combo box: " + collectedImages);
          myDockerImageCombo.setModel(new CollectionComboBoxModel(collectedImages));
          // A pending name wins and is consumed. With no pending name and no images, the
          // contribution's default image is offered instead.
          if (myDockerImageNameToBeSelected != null) {
            myDockerImageCombo.setSelectedItem(myDockerImageNameToBeSelected);
            myDockerImageNameToBeSelected = null;
          } else if (collectedImages.isEmpty()) {
            myDockerImageCombo.setSelectedItem(editorLanguageContribution.getDefaultImageName());
          }
          myDockerImageCombo.setEnabled(true);
        }, ModalityState.stateForComponent(getMainPanel()));
      }
      catch (DockerMachineNotStartedException e) {
        // The stopped machine is handled on the event thread, because it needs a modal question.
        // The expiry condition drops the request once the panel is no longer showing.
        LOG.debug("Docker Machine stopped: " + e.getMachineName());
        ApplicationManager.getApplication()
          .invokeLater(() -> {
            if (userAcceptedStartDockerMachineDialog(e.getMachineName())) {
              boolean machineStarted = false;
              try {
                LOG.debug("Starting Docker Machine: " + e.getMachineName());
                // On success, updateDockerImagesCombo runs again, and that retry disables and
                // later re-enables the combo itself. On a RuntimeException the status shows its
                // message and the combo is re-enabled here.
                DockerMachineUtil.startMachineWithProgressIndicator(null, e.getMachineName());
                machineStarted = true;
                listImagesAction.done();
              }
              catch (RuntimeException ex) {
                listImagesAction.failed(ex.getMessage());
                myDockerImageCombo.setEnabled(true);
              }
              if (machineStarted) {
                // NOTE The machine has been started, a second try...
                updateDockerImagesCombo(editorLanguageContribution);
              }
            }
            else {
              listImagesAction.failed(e.getMessage());
              myDockerImageCombo.setEnabled(true);
            }
          }, ModalityState.stateForComponent(getMainPanel()), expired -> !getMainPanel().isShowing());
      }
      catch (ServerRuntimeException e) {
        // The failure status is set from the pooled thread, while re-enabling the combo is posted
        // to the event thread.
        listImagesAction.failed(e.getMessage());
        ApplicationManager.getApplication().invokeLater(() -> myDockerImageCombo.setEnabled(true), ModalityState.stateForComponent(getMainPanel()));
      }
    });
  }

  private static boolean userAcceptedStartDockerMachineDialog(@NotNull String machineName) {
    // With a null project the question is not bound to any project window. Only an explicit Yes
    // counts as acceptance.
    return Messages.showYesNoDialog(
      (Project)null, "Do you want to start Docker Machine '" + machineName + "'?",
      "Docker Machine Not Running", Messages.getQuestionIcon())
    == Messages.YES;
  }

  /**
   * Builds a grid of three rows and two columns: the server label and account placeholder, then
   * the image label and combo, then a spacer taking leftover height.
   */
  private void $$$setupUI$$$() {
    JPanel mainPanel = new JPanel();
    myMainPanel = mainPanel;
    mainPanel.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));

    JPanel placeHolder = new JPanel();
    myDockerAccountSelectionPlaceHolder = placeHolder;
    placeHolder.setLayout(new BorderLayout(0, 0));
    mainPanel.add(placeHolder, new GridConstraints(0, 1, 1, 1, 0, 3, 3, 3, null, null, null));

    JBLabel imageLabel = new JBLabel();
    myImageLabel = imageLabel;
    ((JLabel)imageLabel).setText("Image name:");
    mainPanel.add(imageLabel, new GridConstraints(1, 0, 1, 1, 8, 0, 0, 0, null, null, null));

    ComboBox imageCombo = new ComboBox();
    myDockerImageCombo = imageCombo;
    ((JComboBox)imageCombo).setEditable(true);
    mainPanel.add(imageCombo, new GridConstraints(1, 1, 1, 1, 0, 1, 2, 0, null, null, null));

    mainPanel.add(new Spacer(), new GridConstraints(2, 0, 1, 1, 0, 2, 1, 6, null, null, null));

    JLabel serverLabel = new JBLabel();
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
