package com.intellij.docker.machine;

import com.google.common.base.Optional;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.SearchableConfigurable;
import com.intellij.openapi.ui.ComponentWithBrowseButton;
import com.intellij.openapi.ui.TextComponentAccessor;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.JBColor;
import com.intellij.ui.components.JBLabel;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.intellij.util.ConcurrencyUtil;
import com.intellij.util.ui.UIUtil;

import java.awt.Color;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DockerMachineConfigurable implements SearchableConfigurable, Configurable.NoScroll {

  @NonNls
  public static final String HELP_TOPIC = "reference.settingsdialog.project.docker";

  private JPanel myMainPanel;
  private JBLabel myDockerMachineExecutableLabel;
  private TextFieldWithBrowseButton myDockerMachineExecutableField;
  private JBLabel myCheckResultLabel;
  private JButton myDetectButton;

  // builds the form components
  {
    $$$setupUI$$$();
  }

  private final ReentrantLock myLock = new ReentrantLock();
  private String myScheduledDockerMachineExecutable;
  private final ScheduledExecutorService myScheduledExecutorService =
    Executors.newSingleThreadScheduledExecutor(ConcurrencyUtil.newNamedThreadFactory("Docker Machine Version"));

  public DockerMachineConfigurable() {
  }

  @Override
  @NotNull
  public String getId() {
    return getHelpTopic();
  }

  @Override
  @Nullable
  public Runnable enableSearch(String option) {
    return null;
  }

  @Override
  @Nls
  public String getDisplayName() {
    return "Docker";
  }

  @Override
  @NotNull
  public String getHelpTopic() {
    return HELP_TOPIC;
  }

  @Override
  @Nullable
  public JComponent createComponent() {
    final FileChooserDescriptor singleExecutableDescriptor = FileChooserDescriptorFactory.createSingleFileOrExecutableAppDescriptor();
    myDockerMachineExecutableField.addActionListener(
      new ComponentWithBrowseButton.BrowseFolderActionListener<>("Select Docker Machine executable", "", myDockerMachineExecutableField, null,
                                                                 singleExecutableDescriptor, TextComponentAccessor.TEXT_FIELD_WHOLE_TEXT));
    myDockerMachineExecutableField.getTextField().getDocument().addDocumentListener(new DocumentListener() {
      @Override
      public void insertUpdate(DocumentEvent e) {
        updateDockerMachineExecutable();
      }

      @Override
      public void removeUpdate(DocumentEvent e) {
        updateDockerMachineExecutable();
      }

      @Override
      public void changedUpdate(DocumentEvent e) {
        updateDockerMachineExecutable();
      }
    });

    myDetectButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        final Optional<String> dockerMachineExecutable = DockerMachineUtil.tryFindDockerMachineExecutable();
        if (dockerMachineExecutable.isPresent()) {
          myDockerMachineExecutableField.getTextField().setText(dockerMachineExecutable.get());
        }
        else {
          myDetectButton.setEnabled(false);
          onError("Docker Machine executable could not be found");
        }
      }
    });

    return myMainPanel;
  }

  private void updateDockerMachineExecutable() {
    final ModalityState modalityState = ModalityState.stateForComponent(myMainPanel);
    myLock.lock();
    try {
      final boolean hasToBeScheduled = myScheduledDockerMachineExecutable == null;
      myScheduledDockerMachineExecutable = myDockerMachineExecutableField.getText();
      if (hasToBeScheduled) {
        myScheduledExecutorService.schedule(() -> {
                                              final String dockerMachineExecutable;
                                              myLock.lock();
                                              try {
                                                dockerMachineExecutable = myScheduledDockerMachineExecutable;
                                                myScheduledDockerMachineExecutable = null;
                                              }
                                              finally {
                                                myLock.unlock();
                                              }
                                              final DockerMachine dockerMachine = DockerMachine.getDockerMachine(dockerMachineExecutable);
                                              try {
                                                final String version = dockerMachine.version();
                                                ApplicationManager.getApplication().invokeLater(
                                                  () -> onSuccess(version), modalityState);
                                              }
                                              catch (RuntimeException e) {
                                                final String errorMessage = e.getMessage();
                                                ApplicationManager.getApplication().invokeLater(
                                                  () -> onError(errorMessage), modalityState);
                                              }
                                            }, 500, TimeUnit.MILLISECONDS);
      }

    }
    finally {
      myLock.unlock();
    }
  }

  protected void onError(String errorMessage) {
    myCheckResultLabel.setText(errorMessage);
    myCheckResultLabel.setForeground(JBColor.RED);
    myCheckResultLabel.setIcon(UIUtil.getBalloonErrorIcon());
  }

  protected void onSuccess(String stdout) {
    myCheckResultLabel.setText(stdout);
    myCheckResultLabel.setForeground(UIUtil.getActiveTextColor());
    myCheckResultLabel.setIcon(UIUtil.getBalloonInformationIcon());
  }

  @Override
  public boolean isModified() {
    final DockerMachineSettings instance = DockerMachineSettings.getInstance();
    return !StringUtil.equals(getDockerMachineExecutable(), instance.getDockerMachinePath());

  }

  @Override
  public void apply() throws ConfigurationException {
    final DockerMachineSettings instance = DockerMachineSettings.getInstance();
    instance.setDockerMachinePath(getDockerMachineExecutable());
  }

  public String getDockerMachineExecutable() {
    return myDockerMachineExecutableField.getText();
  }

  @Override
  public void reset() {
    final DockerMachineSettings settings = DockerMachineSettings.getInstance();
    final String dockerMachinePath = settings.getDockerMachinePath();
    myDockerMachineExecutableField.setText(dockerMachinePath);

  }

  @Override
  public void disposeUIResources() {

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
    myMainPanel.setLayout(new GridLayoutManager(3, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
    myDockerMachineExecutableLabel = new JBLabel();
    myDockerMachineExecutableLabel.setText("Docker Machine executable:");
    myMainPanel.add(myDockerMachineExecutableLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                                                        GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED,
                                                                        null, null, null));
    final Spacer spacer1 = new Spacer();
    myMainPanel.add(spacer1, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL,
                                                 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
                                                 null, null, null));
    myDockerMachineExecutableField = new TextFieldWithBrowseButton();
    myMainPanel.add(myDockerMachineExecutableField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER,
                                                                        GridConstraints.FILL_HORIZONTAL,
                                                                        GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
                                                                        GridConstraints.SIZEPOLICY_FIXED,
                                                                        null, null, null));
    myCheckResultLabel = new JBLabel();
    myCheckResultLabel.setForeground(new Color(-65536));
    myMainPanel.add(myCheckResultLabel, new GridConstraints(1, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                                            GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null,
                                                            null, null));
    myDetectButton = new JButton();
    myDetectButton.setText("Detect");
    myMainPanel.add(myDetectButton, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
                                                        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                        GridConstraints.SIZEPOLICY_FIXED,
                                                        null, null, null));
    myDockerMachineExecutableLabel.setLabelFor(myDockerMachineExecutableField);
  }

  /**
   * @noinspection ALL
   */
  public JComponent $$$getRootComponent$$$() {
    return myMainPanel;
  }
}
