/*
 * Provides a Docker settings page with a path field for the Docker Machine executable, a detect
 * button and a label showing the result of a version check. Every change to the field's text calls
 * updateDockerMachineExecutable, which schedules a check on a single background thread 500 ms
 * later. That check takes the latest path, calls version() on it and passes the outcome back to
 * the event thread through invokeLater, where onSuccess or onError updates the label. The detect
 * button fills the field from DockerMachineUtil, which starts a check in the same way. reset,
 * isModified and apply move the path between the field and DockerMachineSettings.
 */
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
  /**
   * Also serves as the id, because getId returns getHelpTopic.
   */
  @NonNls public static final String HELP_TOPIC = "reference.settingsdialog.project.docker";
  /**
   * createComponent dereferences these components, so they must already be non-null when it runs.
   */
  private JPanel myMainPanel;
  private JBLabel myDockerMachineExecutableLabel;
  private TextFieldWithBrowseButton myDockerMachineExecutableField;
  private JBLabel myCheckResultLabel;
  private JButton myDetectButton;

  /**
   * Guards myScheduledDockerMachineExecutable, which the event thread writes and the scheduled
   * task reads and clears.
   */
  private final ReentrantLock myLock = new ReentrantLock();
  /**
   * Null means no check is pending. Otherwise it holds the most recent path, which the pending
   * task will check.
   */
  private String myScheduledDockerMachineExecutable;
  /**
   * Has a single thread, so version checks run one after another and never overlap.
   */
  private final ScheduledExecutorService myScheduledExecutorService = Executors.newSingleThreadScheduledExecutor(
    ConcurrencyUtil.newNamedThreadFactory("Docker Machine Version"));

  @NotNull
  @Override
  public String getId() {
    return getHelpTopic();
  }

  @Nullable
  @Override
  public Runnable enableSearch(String option) {
    return null;
  }

  @Nls
  @Override
  public String getDisplayName() {
    return "Docker";
  }

  @NotNull
  @Override
  public String getHelpTopic() {
    return HELP_TOPIC;
  }

  @Nullable
  @Override
  public JComponent createComponent() {
    FileChooserDescriptor singleExecutableDescriptor = FileChooserDescriptorFactory.createSingleFileOrExecutableAppDescriptor();
    myDockerMachineExecutableField.addActionListener(
      new ComponentWithBrowseButton.BrowseFolderActionListener<>("Select Docker Machine executable", "",
                                                                 myDockerMachineExecutableField, null, singleExecutableDescriptor,
                                                                 TextComponentAccessor.TEXT_FIELD_WHOLE_TEXT));

    // All three document events lead to a check, so setText calls from reset and from the detect
    // button also queue one.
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
        // For the bare name, detection runs a version command synchronously on the event thread
        // before it answers.
        Optional<String> optional = DockerMachineUtil.tryFindDockerMachineExecutable();
        if (optional.isPresent()) {
          // Setting the text fires the document listener, so the label is updated later by the
          // scheduled check.
          myDockerMachineExecutableField.getTextField().setText(optional.get());
        }
        else {
          myDetectButton.setEnabled(false);
          // No path was set, so no check will run; the label is updated directly instead.
          onError("Docker Machine executable could not be found");
        }
      }
    });

    return myMainPanel;
  }

  // Coalesces rapid edits: only one version check is pending at a time and it uses the latest path.
  private void updateDockerMachineExecutable() {
    // Read here, before scheduling, so the results are delivered in the settings panel's modality
    // state and appear while its dialog is open.
    final ModalityState modalityState = ModalityState.stateForComponent(myMainPanel);

    myLock.lock();
    try {
      // For example, if "d", "o" and "c" are typed within 500 ms, only the first keystroke finds
      // null and schedules a task; the other two only overwrite the path, so one check runs on
      // "doc".
      boolean hasToBeScheduled = myScheduledDockerMachineExecutable == null;
      myScheduledDockerMachineExecutable = myDockerMachineExecutableField.getText();
      if (hasToBeScheduled) {
        myScheduledExecutorService.schedule(new Runnable() {
          @Override
          public void run() {
            final String dockerMachineExecutable;
            myLock.lock();
            try {
              // Reading and clearing the path under the lock means an edit made after this point
              // schedules a new check instead of being lost.
              dockerMachineExecutable = myScheduledDockerMachineExecutable;
              myScheduledDockerMachineExecutable = null;
            }
            finally {
              myLock.unlock();
            }

            // Runs off the event thread. A failure in version() counts only if it is thrown as a
            // RuntimeException.
            final DockerMachine dockerMachine = DockerMachine.getDockerMachine(dockerMachineExecutable);
            try {
              final String version = dockerMachine.version();
              // The label may only be changed on the event thread, so both outcomes go through
              // invokeLater.
              ApplicationManager.getApplication().invokeLater(new Runnable() {
                @Override
                public void run() {
                  onSuccess(version);
                }
              }, modalityState);
            }
            catch (RuntimeException e) {
              // The message is read here, off the event thread, so only the string is passed to
              // the event thread.
              final String errorMessage = e.getMessage();
              ApplicationManager.getApplication().invokeLater(new Runnable() {
                @Override
                public void run() {
                  onError(errorMessage);
                }
              }, modalityState);
            }
          }
        }, 500, TimeUnit.MILLISECONDS);
      }
    }
    finally {
      myLock.unlock();
    }
  }

  /**
   * Always runs on the event thread: it is called either through invokeLater or from the detect
   * button listener.
   */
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
    DockerMachineSettings instance = DockerMachineSettings.getInstance();
    // Compares the raw field text with the stored path; StringUtil.equals treats two nulls as
    // equal.
    return !StringUtil.equals(getDockerMachineExecutable(), instance.getDockerMachinePath());
  }

  @Override
  public void apply() throws ConfigurationException {
    // Stores the field text as it is, whatever the last version check reported.
    DockerMachineSettings.getInstance().setDockerMachinePath(getDockerMachineExecutable());
  }

  public String getDockerMachineExecutable() {
    return myDockerMachineExecutableField.getText();
  }

  @Override
  public void reset() {
    final String dockerMachinePath = DockerMachineSettings.getInstance().getDockerMachinePath();
    // Firing the document listener here makes the stored path get checked as soon as the page is
    // reset.
    myDockerMachineExecutableField.setText(dockerMachinePath);
  }

  @Override
  public void disposeUIResources() {
  }
}
