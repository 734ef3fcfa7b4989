package com.intellij.docker.remote;

import com.intellij.docker.DockerCloudType;
import com.intellij.docker.machine.DockerMachineNotStartedException;
import com.intellij.docker.machine.DockerSupport;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remote.ext.CredentialsEditor;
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

public class DockerCredentialsEditor implements CredentialsEditor<DockerCredentialsHolder> {
  static final Logger LOG = Logger.getInstance(DockerCredentialsEditor.class);

  public static final String DEFAULT_DOCKER_PROJECT_PATH = "/opt/project";
  private static final String DEFAULT_DOCKER_IMAGE_NAME = "python:3";

  private JBLabel myDockerImageLabel;
  private ComboBox myDockerImageCombo;
  private JPanel myDockerAccountSelectionPlaceHolder;
  private JPanel myMainPanel;
  private final StatusPanel myStatusPanel;

  final CloudAccountSelectionEditor myDockerAccountSelectionEditor;
  boolean mySuppressDockerAccountSelectedEvent = false;
  private String myDockerImageNameToBeSelected;

  public DockerCredentialsEditor(@NotNull StatusPanel statusPanel) {
    myStatusPanel = statusPanel;
    $$$setupUI$$$();

    myDockerAccountSelectionEditor = new CloudAccountSelectionEditor(Collections.singletonList(DockerCloudType.getInstance()));
    myDockerAccountSelectionPlaceHolder.add(myDockerAccountSelectionEditor.getMainPanel());
    myDockerAccountSelectionEditor.setAccountSelectionListener(new Runnable() {
      @Override
      public void run() {
        if (!mySuppressDockerAccountSelectedEvent) {
          final RemoteServer<?> account = myDockerAccountSelectionEditor.getSelectedAccount();
          if (account != null) {
            LOG.debug("Docker account selected: " + account.getName());
          }
          onSelected();
        }
      }
    });
  }

  public JPanel getMainPanel() {
    return myMainPanel;
  }

  public void onSelected() {
    final DockerSupport dockerSupport = DockerSupport.getInstance();
    if (dockerSupport != null) {
      updateDockerImagesCombo(dockerSupport);
    }
  }

  public ValidationInfo validate() {
    final RemoteServer<?> selectedAccount = myDockerAccountSelectionEditor.getSelectedAccount();
    if (selectedAccount == null) {
      return new ValidationInfo("Docker account is not selected", myDockerAccountSelectionEditor.getMainPanel());
    }
    if (StringUtil.isEmpty((String)myDockerImageCombo.getSelectedItem())) {
      return new ValidationInfo("Docker image name is not specified", myDockerImageCombo);
    }
    return null;
  }

  @Override
  public void saveCredentials(DockerCredentialsHolder credentials) {
    final RemoteServer<?> account = myDockerAccountSelectionEditor.getSelectedAccount();
    final String accountName = (account == null) ? null : account.getName();
    final String imageName = (String)myDockerImageCombo.getSelectedItem();
    final String containerName = null;
    credentials.setAccountName(accountName);
    credentials.setImageName(imageName);
    credentials.setContainerName(containerName);
    credentials.setRemoteProjectPath(DEFAULT_DOCKER_PROJECT_PATH);
  }

  /**
   * Selects the stored Docker account and remembers the stored Docker image name to be selected in the images combo.
   */
  @Override
  public void init(DockerCredentialsHolder credentials) {
    final DockerSupport dockerSupport = DockerSupport.getInstance();
    if (dockerSupport != null) {
      myDockerImageNameToBeSelected = credentials.getImageName();

      mySuppressDockerAccountSelectedEvent = true;
      try {
        myDockerAccountSelectionEditor.setSelectedAccount(credentials.getAccountName());
        updateDockerImagesCombo(dockerSupport);
      }
      finally {
        mySuppressDockerAccountSelectedEvent = false;
      }
    }
  }

  private void updateDockerImagesCombo(@NotNull final DockerSupport dockerSupport) {
    final RemoteServer<?> account = myDockerAccountSelectionEditor.getSelectedAccount();
    if (account == null) {
      return;
    }
    LOG.debug("Listing images for Docker account: " + account.getName());

    final StatusPanel.Action listImagesAction = myStatusPanel.progress("Listing Docker images...");
    if (myDockerImageNameToBeSelected == null) {
      myDockerImageNameToBeSelected = (String)myDockerImageCombo.getSelectedItem();
    }
    myDockerImageCombo.setEnabled(false);
    ApplicationManager.getApplication().executeOnPooledThread(new Runnable() {
      @Override
      public void run() {
        try {
          List<String[]> images = dockerSupport.getImages(account);
          final List<String> collectedImages = ContainerUtil.newArrayList();
          for (String[] repoTags : images) {
            collectedImages.addAll(Arrays.asList(repoTags));
          }
          listImagesAction.done();
          LOG.debug("Docker images collected: " + collectedImages);
          ApplicationManager.getApplication().invokeLater(new Runnable() {
            @Override
            public void run() {
              LOG.debug("Populating Docker images combo box: " + collectedImages);
              myDockerImageCombo.setModel(new CollectionComboBoxModel(collectedImages));
              if (myDockerImageNameToBeSelected != null) {
                myDockerImageCombo.setSelectedItem(myDockerImageNameToBeSelected);
                myDockerImageNameToBeSelected = null;
              }
              else if (collectedImages.isEmpty()) {
                myDockerImageCombo.setSelectedItem(DEFAULT_DOCKER_IMAGE_NAME);
              }
              myDockerImageCombo.setEnabled(true);
            }
          }, ModalityState.stateForComponent(getMainPanel()));
        }
        catch (final DockerMachineNotStartedException e) {
          LOG.debug("Docker Machine stopped: " + e.getMachineName());
          ApplicationManager.getApplication().invokeLater(new Runnable() {
            @Override
            public void run() {
              final boolean userAccepted = userAcceptedStartDockerMachineDialog(e.getMachineName());
              if (userAccepted) {
                boolean machineStarted = false;
                try {
                  LOG.debug("Starting Docker Machine: " + e.getMachineName());
                  dockerSupport.startMachineWithProgressIndicator(null, e.getMachineName());
                  machineStarted = true;
                  listImagesAction.done();
                }
                catch (RuntimeException ex) {
                  listImagesAction.failed(ex.getMessage());
                  myDockerImageCombo.setEnabled(true);
                }
                if (machineStarted) {
                  updateDockerImagesCombo(dockerSupport);
                }
              }
              else {
                listImagesAction.failed(e.getMessage());
                myDockerImageCombo.setEnabled(true);
              }
            }
          }, ModalityState.stateForComponent(getMainPanel()), new Condition() {
            @Override
            public boolean value(Object o) {
              return !getMainPanel().isShowing();
            }
          });
        }
        catch (RuntimeException e) {
          listImagesAction.failed(e.getMessage());
          ApplicationManager.getApplication().invokeLater(new Runnable() {
            @Override
            public void run() {
              myDockerImageCombo.setEnabled(true);
            }
          }, ModalityState.stateForComponent(getMainPanel()));
        }
      }
    });
  }

  private static boolean userAcceptedStartDockerMachineDialog(@NotNull String machineName) {
    return Messages.showYesNoDialog((Project)null, "Do you want to start Docker Machine '" + machineName + "'?",
                                    "Docker Machine Not Running", Messages.getQuestionIcon()) == Messages.YES;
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
    myMainPanel.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    myDockerAccountSelectionPlaceHolder = new JPanel();
    myDockerAccountSelectionPlaceHolder.setLayout(new BorderLayout(0, 0));
    myMainPanel.add(myDockerAccountSelectionPlaceHolder, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
    myDockerImageLabel = new JBLabel();
    myDockerImageLabel.setText("Image name:");
    myMainPanel.add(myDockerImageLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myDockerImageCombo = new ComboBox();
    myDockerImageCombo.setEditable(true);
    myMainPanel.add(myDockerImageCombo, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final Spacer spacer1 = new Spacer();
    myMainPanel.add(spacer1, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
    final JLabel label1 = new JBLabel();
    label1.setText("Server:");
    myMainPanel.add(label1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
  }

  /**
   * @noinspection ALL
   */
  public JComponent $$$getRootComponent$$$() {
    return myMainPanel;
  }
}
