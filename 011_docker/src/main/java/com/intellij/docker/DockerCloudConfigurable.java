/*
 * Settings form that edits a Docker cloud configuration: the API URL, certificates folder, Docker
 * Compose executable path and an optional Docker Machine name, copied between the form and a
 * DockerCloudConfiguration by reset, isModified and applyCoreTo. A nested machine-executable form
 * calls loadMachines when it succeeds, and loadMachines lists the machines in a background task
 * and fills the combo box. When the checkbox is ticked, choosing a machine starts a second
 * background task that fills the API URL and certificates fields from that machine's connection
 * info. Background work goes through TaskWithResult, which hands each result to the UI thread or
 * shows an error notification. myStoredMachine holds the configured machine name from reset until
 * a loaded list lets selectMachine use it.
 */
package com.intellij.docker;

import com.intellij.docker.machine.DockerMachine;
import com.intellij.docker.machine.DockerMachineConfigurable;
import com.intellij.docker.machine.DockerSupport;
import com.intellij.execution.configurations.RuntimeConfigurationError;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.ui.TextComponentAccessor;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.remoteServer.util.CloudConfigurableBase;
import com.intellij.remoteServer.util.CloudNotifier;
import com.intellij.ui.CollectionComboBoxModel;
import com.intellij.ui.components.JBLabel;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.intellij.util.Function;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.UIUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.jetbrains.annotations.NotNull;

public class DockerCloudConfigurable extends CloudConfigurableBase<DockerCloudConfiguration> {
  private JTextField myEmailTextField;
  private JPasswordField myPasswordField;
  private JPanel myMainPanel;
  private JTextField myApiUrlTextField;
  private TextFieldWithBrowseButton myCertificatesPathTextField;
  private TextFieldWithBrowseButton myDockerComposePath;
  private JComboBox myMachineComboBox;
  private JPanel myMachinePanelPlaceholder;
  private JCheckBox myMachineCheckBox;
  private JPanel myMachinePanel;

  private DockerMachineConfigurable myMachineExecConfigurable;
  /**
   * Holds MachineItem entries; it is emptied at the start of every reload and whenever the nested
   * form reports an error.
   */
  private CollectionComboBoxModel<MachineItem> myMachineComboBoxModel;
  // stored machine name may outlive corresponding machine item in the list
  private String myStoredMachine;

  public DockerCloudConfigurable(DockerCloudConfiguration configuration) {
    super(DockerCloudType.getInstance(), configuration);

    // Must run before any listener is attached, because it creates every component field used
    // below; without it those fields would still be null.
    $$$setupUI$$$();

    myCertificatesPathTextField.addBrowseFolderListener("Choose certificates location", null, null,
                                                        FileChooserDescriptorFactory.createSingleFolderDescriptor(),
                                                        TextComponentAccessor.TEXT_FIELD_WHOLE_TEXT);

    // Only a single file may be chosen (the first flag is true, the rest false), and the filter
    // shows only names starting with "docker-compose", so "docker-compose.exe" is listed while
    // "compose" is hidden.
    FileChooserDescriptor composeChooserDescriptor = new FileChooserDescriptor(true, false, false, false, false, false);
    composeChooserDescriptor.withFileFilter(new Condition<VirtualFile>() {
      @Override
      public boolean value(VirtualFile file) {
        return StringUtil.startsWith(file.getName(), "docker-compose");
      }
    });
    myDockerComposePath.addBrowseFolderListener("Choose Docker Compose executable location", null, null, composeChooserDescriptor);

    // Ties the machine list to the nested form's outcome: success reloads the list, and an error
    // empties it so entries from an earlier executable are not offered.
    myMachineExecConfigurable = new DockerMachineConfigurable() {
      @Override
      protected void onSuccess(String stdout) {
        super.onSuccess(stdout);
        loadMachines();
      }

      @Override
      protected void onError(String errorMessage) {
        super.onError(errorMessage);
        clearMachines();
      }
    };
    myMachinePanelPlaceholder.add(myMachineExecConfigurable.createComponent());
    myMachineComboBoxModel = new CollectionComboBoxModel<MachineItem>();
    myMachineComboBox.setModel(myMachineComboBoxModel);

    // Fires on every selection change, including the programmatic one in selectMachine, so picking
    // a machine can overwrite the API URL and certificates fields.
    myMachineComboBox.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        loadMachineSettings();
      }
    });
    myMachineCheckBox.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Dropping the stored name means a later list load keeps the current choice or falls back
        // to the first machine instead of restoring the configured one.
        myStoredMachine = null;
        updateMachinePanelAvailability();
        loadMachineSettings();
      }
    });
  }

  private void updateMachinePanelAvailability() {
    // The third argument makes the change recursive, so the nested form and the combo box are
    // enabled or disabled together with the panel.
    UIUtil.setEnabled(myMachinePanel, myMachineCheckBox.isSelected(), true);
  }

  private void clearMachines() {
    myMachineComboBoxModel.removeAll();
  }

  private void loadMachines() {
    // Clearing first means a failed apply or a failed listing leaves the combo box empty rather
    // than showing stale machines.
    myMachineComboBoxModel.removeAll();

    try {
      // Applies the nested form so the machine executable it holds is in effect before listing; if
      // it throws, the exception is dropped and the method returns with an empty list.
      myMachineExecConfigurable.apply();
    }
    catch (ConfigurationException e) {
      return;
    }

    // Obtained on the calling thread and captured by the task, so the listing and the status calls
    // all use the same instance.
    final DockerMachine docker = DockerMachine.currentDockerMachine();
    new TaskWithResult<List<MachineItem>>("Loading machines") {
      @Override
      protected List<MachineItem> doPerform() {
        // Makes one status call per listed machine, so time grows with the number of machines;
        // this runs off the UI thread.
        return ContainerUtil.map(docker.ls(), new Function<String, MachineItem>() {
          @Override
          public MachineItem fun(String name) {
            return new MachineItem(name, docker.status(name));
          }
        });
      }

      @Override
      protected void processResult(List<MachineItem> result) {
        // Runs on the UI thread; selectMachine then restores the configured machine name if reset
        // stored one.
        myMachineComboBoxModel.add(result);
        selectMachine();
      }
    }.queue();
  }

  private void loadMachineSettings() {
    // With the checkbox unticked, the API URL and certificates fields belong to the user and are
    // never overwritten.
    if (!myMachineCheckBox.isSelected()) {
      return;
    }

    MachineItem machine = myMachineComboBoxModel.getSelected();
    if (machine != null) {
      machine.loadSettings();
    }
  }

  @Override
  protected JComponent getMainPanel() {
    return myMainPanel;
  }

  @Override
  protected JTextField getEmailTextField() {
    return myEmailTextField;
  }

  @Override
  protected JPasswordField getPasswordField() {
    return myPasswordField;
  }

  @Override
  public boolean isModified() {
    // Null when the checkbox is unticked; otherwise the selected machine, or the stored name while
    // the list is not loaded yet. For example, with configured machine "dev" and an empty list,
    // machine is "dev", so the unloaded list alone does not count as a change.
    String machine = null;
    if (myMachineCheckBox.isSelected()) {
      MachineItem item = myMachineComboBoxModel.getSelected();
      machine = item != null ? item.getName() : myStoredMachine;
    }
    return myMachineExecConfigurable.isModified() ||
           !StringUtil.equals(myApiUrlTextField.getText(), myConfiguration.getApiUrl()) ||
           !StringUtil.equals(myCertificatesPathTextField.getText(), myConfiguration.getCertificatesPath()) ||
           !StringUtil.equals(myDockerComposePath.getText(), myConfiguration.getComposeExecPath()) ||
           !StringUtil.equals(machine, myConfiguration.getMachine());
  }

  @Override
  public void reset() {
    myMachineExecConfigurable.reset();

    myApiUrlTextField.setText(myConfiguration.getApiUrl());
    myCertificatesPathTextField.setText(myConfiguration.getCertificatesPath());
    myDockerComposePath.setText(myConfiguration.getComposeExecPath());
    // Kept until a non-empty list is available; selectMachine returns early on an empty model,
    // leaving this name for the next load.
    myStoredMachine = myConfiguration.getMachine();
    // The checkbox is ticked exactly when the configuration names a machine.
    myMachineCheckBox.setSelected(myStoredMachine != null);
    updateMachinePanelAvailability();

    // If the list is already loaded, this selects the configured machine at once; otherwise
    // loadMachines does it later.
    selectMachine();
  }

  private void selectMachine() {
    // Returning here keeps myStoredMachine intact so a later load can still select it.
    if (myMachineComboBoxModel.isEmpty()) {
      return;
    }

    MachineItem item = myMachineComboBoxModel.getSelected();
    // With nothing selected, the first item is taken, and any item whose name equals the stored
    // name then wins. For list [a, b] and stored "b": a is taken, then b matches, so b is chosen;
    // with stored "x" the result is a. With a selection present and no stored name, the selection
    // is kept.
    for (MachineItem it : myMachineComboBoxModel.getItems()) {
      if (item == null || StringUtil.equals(myStoredMachine, it.getName())) {
        item = it;
      }
    }
    myMachineComboBoxModel.setSelectedItem(item);
    // Cleared after use so later reloads triggered by the nested form keep the user's current
    // choice instead of jumping back.
    myStoredMachine = null;
    loadMachineSettings();
  }

  @Override
  protected void applyCoreTo(final DockerCloudConfiguration configuration) throws ConfigurationException {
    final String apiUrl = myApiUrlTextField.getText();
    // Only the URL is required; the certificates and compose paths may be empty and are stored as
    // typed.
    if (StringUtil.isEmpty(apiUrl)) {
      throw new RuntimeConfigurationError("API URL required");
    }

    configuration.setApiUrl(apiUrl);
    configuration.setCertificatesPath(myCertificatesPathTextField.getText());
    configuration.setComposeExecPath(myDockerComposePath.getText());

    // Stays null when the checkbox is unticked or no machine is selected, which clears the machine
    // in the configuration.
    String machine = null;
    if (myMachineCheckBox.isSelected()) {
      MachineItem item = myMachineComboBoxModel.getSelected();
      if (item != null) {
        machine = item.getName();
      }
    }
    configuration.setMachine(machine);
  }

  @Override
  public void apply() throws ConfigurationException {
    // The nested form is applied first, so if it throws, super.apply is never reached.
    myMachineExecConfigurable.apply();
    super.apply();
  }

  @Override
  protected boolean isCoreConfigEqual(DockerCloudConfiguration configuration, DockerCloudConfiguration copy) {
    // Adds the API URL, certificates path and compose path to the base comparison; the machine
    // name is not compared here.
    return super.isCoreConfigEqual(configuration, copy) &&
           Comparing.equal(configuration.getApiUrl(), copy.getApiUrl()) &&
           Comparing.equal(configuration.getCertificatesPath(), copy.getCertificatesPath()) &&
           Comparing.equal(configuration.getComposeExecPath(), copy.getComposeExecPath());
  }

  private void $$$setupUI$$$() {
    myMainPanel = new JPanel();
    // Eight rows by two columns: rows 0 to 2 hold API URL, certificates and Compose path, rows 3
    // and 4 the email and password, row 5 the checkbox, row 6 the machine panel, and row 7 a
    // vertical spacer that pushes everything upward.
    myMainPanel.setLayout(new GridLayoutManager(8, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    myMainPanel.setName("");
    final Spacer spacer1 = new Spacer();
    myMainPanel.add(spacer1, new GridConstraints(7, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1,
                                                 GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
                                                 null, null, null));
    final JBLabel jBLabel1 = new JBLabel();
    jBLabel1.setText("API URL:");
    myMainPanel.add(jBLabel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                                  GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JLabel label1 = new JBLabel();
    label1.setText("Certificates folder:");
    myMainPanel.add(label1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                                GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JBLabel jBLabel2 = new JBLabel();
    jBLabel2.setText("Email:");
    // The email and password labels and fields are created but start hidden.
    jBLabel2.setVisible(false);
    myMainPanel.add(jBLabel2, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                                  GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JBLabel jBLabel3 = new JBLabel();
    jBLabel3.setText("Password:");
    jBLabel3.setVisible(false);
    myMainPanel.add(jBLabel3, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                                  GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myEmailTextField = new JTextField();
    myEmailTextField.setVisible(false);
    myMainPanel.add(myEmailTextField,
                    new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL,
                                        GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
                                        GridConstraints.SIZEPOLICY_FIXED,
                                        null, new Dimension(150, -1), null));
    myPasswordField = new JPasswordField();
    myPasswordField.setVisible(false);
    myMainPanel.add(myPasswordField,
                    new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL,
                                        GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
                                        GridConstraints.SIZEPOLICY_FIXED,
                                        null, new Dimension(150, -1), null));
    myApiUrlTextField = new JTextField();
    myMainPanel.add(myApiUrlTextField,
                    new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL,
                                        GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
                                        GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1),
                                        null));
    myCertificatesPathTextField = new TextFieldWithBrowseButton();
    myMainPanel.add(myCertificatesPathTextField, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER,
                                                                     GridConstraints.FILL_HORIZONTAL,
                                                                     GridConstraints.SIZEPOLICY_CAN_GROW |
                                                                     GridConstraints.SIZEPOLICY_WANT_GROW,
                                                                     GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myMachineCheckBox = new JCheckBox();
    myMachineCheckBox.setText("Import credentials from Docker Machine");
    myMainPanel.add(myMachineCheckBox, new GridConstraints(5, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                                           GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                           GridConstraints.SIZEPOLICY_FIXED, null,
                                                           null, null));
    myMachinePanel = new JPanel();
    // Two rows by two columns: row 0 holds the nested form's placeholder across both columns, row
    // 1 the "Machine:" label and the combo box.
    myMachinePanel.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    // The final argument indents the machine panel by 3 units beneath the checkbox that controls
    // it.
    myMainPanel.add(myMachinePanel, new GridConstraints(6, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                                        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                        null, null, null, 3));
    myMachinePanelPlaceholder = new JPanel();
    myMachinePanelPlaceholder.setLayout(new BorderLayout(0, 0));
    myMachinePanel.add(myMachinePanelPlaceholder, new GridConstraints(0, 0, 1, 2, GridConstraints.ANCHOR_CENTER,
                                                                      GridConstraints.FILL_BOTH,
                                                                      GridConstraints.SIZEPOLICY_CAN_SHRINK |
                                                                      GridConstraints.SIZEPOLICY_CAN_GROW,
                                                                      GridConstraints.SIZEPOLICY_CAN_SHRINK |
                                                                      GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    final JBLabel jBLabel4 = new JBLabel();
    jBLabel4.setText("Machine:");
    myMachinePanel.add(jBLabel4, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                                     GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null,
                                                     null));
    myMachineComboBox = new JComboBox();
    myMachinePanel.add(myMachineComboBox,
                       new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL,
                                           GridConstraints.SIZEPOLICY_CAN_GROW,
                                           GridConstraints.SIZEPOLICY_FIXED, null, null,
                                           null));
    final JLabel label2 = new JBLabel();
    label2.setText("Docker Compose executable:");
    myMainPanel.add(label2, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE,
                                                GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myDockerComposePath = new TextFieldWithBrowseButton();
    myMainPanel.add(myDockerComposePath, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_CENTER,
                                                             GridConstraints.FILL_HORIZONTAL,
                                                             GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
                                                             GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    // Links each label to its component, so the label's mnemonic and accessible name refer to that
    // field.
    jBLabel1.setLabelFor(myApiUrlTextField);
    label1.setLabelFor(myCertificatesPathTextField);
    jBLabel2.setLabelFor(myEmailTextField);
    jBLabel3.setLabelFor(myPasswordField);
  }

  /** @noinspection ALL */
  public JComponent $$$getRootComponent$$$() {
    return myMainPanel;
  }

  /**
   * Runs doPerform on a background thread and passes its result to processResult on the UI thread;
   * the task has no project and cannot be cancelled.
   */
  private static abstract class TaskWithResult<T> extends Task.Backgroundable {
    public TaskWithResult(@NotNull String title) {
      super(null, title, false);
    }

    @Override
    public void run(@NotNull ProgressIndicator indicator) {
      // Indeterminate because no step count is known for the external calls.
      indicator.setIndeterminate(true);

      try {
        final T result = doPerform();
        // Swing components may only be changed on the UI thread, so the result is handed over
        // there before processResult touches the form.
        UIUtil.invokeLaterIfNeeded(new Runnable() {
          @Override
          public void run() {
            processResult(result);
          }
        });
      }
      catch (RuntimeException e) {
        // Only RuntimeException is caught; its message is shown as an error notification and
        // processResult is not called, so the form stays as it was before the task.
        new CloudNotifier(DockerCloudType.getInstance().getPresentableName()).showMessage(e.getMessage(), MessageType.ERROR);
      }
    }

    protected abstract T doPerform();

    protected abstract void processResult(T result);
  }

  /**
   * Not static, because loadSettings writes the outer form's API URL and certificates fields.
   */
  private class MachineItem {
    private final String myName;
    private final String myState;

    public MachineItem(String name, String state) {
      myName = name;
      myState = state;
    }

    public String getName() {
      return myName;
    }

    public String getState() {
      return myState;
    }

    @Override
    public String toString() {
      // The combo box shows this text, e.g. name "dev" with state "Running" displays "dev
      // (Running)".
      return myName + " (" + myState + ")";
    }

    /**
     * Each call queues a new task, so quickly changing the selection can leave several running,
     * and their results are applied as they finish.
     */
    public void loadSettings() {
      final DockerMachine machine = DockerMachine.currentDockerMachine();
      new TaskWithResult<DockerSupport.ConnectionInfo>("Loading machine settings") {
        @Override
        protected DockerSupport.ConnectionInfo doPerform() {
          return machine.getDockerConnectionInfo(myName);
        }

        @Override
        protected void processResult(DockerSupport.ConnectionInfo result) {
          // Overwrites whatever the user typed; isModified will then report a change if these
          // values differ from the configuration.
          myApiUrlTextField.setText(result.getApiUrl());
          myCertificatesPathTextField.setText(result.getCertificatesPath());
        }
      }.queue();
    }
  }
}
