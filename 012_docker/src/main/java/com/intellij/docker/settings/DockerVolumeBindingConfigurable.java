package com.intellij.docker.settings;

import com.intellij.docker.DockerCloudConfiguration;
import com.intellij.docker.agent.settings.DockerPathMappingImpl;
import com.intellij.docker.agent.settings.DockerVolumeBindingImpl;
import com.intellij.docker.i18n.DockerBundle;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.ui.ComponentWithBrowseButton;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.ui.TextComponentAccessor;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.remoteServer.configuration.RemoteServer;
import com.intellij.ui.DocumentAdapter;
import com.intellij.ui.components.JBLabel;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.intellij.util.containers.ContainerUtil;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.Nullable;

public class DockerVolumeBindingConfigurable implements Configurable {
  private JPanel myMainPanel;
  private JTextField myContainerPathTextField;
  private TextFieldWithBrowseButton myHostPathTextField;
  private JCheckBox myReadOnlyCheckBox;

  private final DockerVolumeBindingImpl myVolumeBinding;
  private final RemoteServer myServer;

  public DockerVolumeBindingConfigurable(DockerVolumeBindingImpl volumeBinding, RemoteServer server) {
    myVolumeBinding = volumeBinding;
    myServer = server;

    $$$setupUI$$$();
    FileChooserDescriptor fileDescriptor = FileChooserDescriptorFactory.createSingleFolderDescriptor();

    final Ref<Boolean> mappingsExistRef = new Ref<>(false);
    if (myServer != null) {
      List<DockerPathMappingImpl> mappings = ((DockerCloudConfiguration)server.getConfiguration()).getPathMappings();
      mappingsExistRef.set(!ContainerUtil.isEmpty(mappings));
      if (!SystemInfo.isLinux && mappingsExistRef.get()) {
        fileDescriptor.setRoots(ContainerUtil.map(mappings,
                                                  mapping -> LocalFileSystem.getInstance().findFileByPath(mapping.getLocalPath())));
      }
    }

    ComponentWithBrowseButton.BrowseFolderActionListener<JTextField> actionListener =
      new ComponentWithBrowseButton.BrowseFolderActionListener<JTextField>("Host Path", "Choose volume host path", myHostPathTextField, null, fileDescriptor, TextComponentAccessor.TEXT_FIELD_WHOLE_TEXT) {
        @Override
        public void actionPerformed(ActionEvent e) {
          if (!SystemInfo.isLinux && !mappingsExistRef.get()) {
            Messages.showWarningDialog(myMainPanel, DockerBundle.getText("DockerVolumeBindingConfigurable.mapping.warning"), "Warning");
          }
          else {
            super.actionPerformed(e);
          }
        }
      };

    myHostPathTextField.addActionListener(actionListener);
    myHostPathTextField.getTextField().getDocument().addDocumentListener(new DocumentAdapter() {
      @Override
      protected void textChanged(DocumentEvent e) {
        updateReadOnlyAvailability();
      }
    });

    updateReadOnlyAvailability();
  }

  private void updateReadOnlyAvailability() {
    final boolean readOnlyAvailable = StringUtil.isNotEmpty(myHostPathTextField.getText());
    myReadOnlyCheckBox.setEnabled(readOnlyAvailable);
    myReadOnlyCheckBox.setSelected(readOnlyAvailable && myReadOnlyCheckBox.isSelected());
  }

  @Nls
  @Override
  public String getDisplayName() {
    return "Volume binding";
  }

  @Nullable
  @Override
  public String getHelpTopic() {
    return null;
  }

  @Nullable
  @Override
  public JComponent createComponent() {
    return myMainPanel;
  }

  @Override
  public boolean isModified() {
    // Always reported as modified, even when nothing changed.
    return true;
  }

  @Override
  public void apply() throws ConfigurationException {
    String containerPath = myContainerPathTextField.getText();
    if (StringUtil.isEmpty(containerPath)) {
      throw new ConfigurationException("Container path required");
    }

    String hostPath = StringUtil.nullize(myHostPathTextField.getText());

    myVolumeBinding.setContainerPath(containerPath);
    myVolumeBinding.setHostPath(toRemotePath(myServer, hostPath));
    myVolumeBinding.setReadOnly(myReadOnlyCheckBox.isSelected());
  }

  @Override
  public void reset() {
    myContainerPathTextField.setText(myVolumeBinding.getContainerPath());
    myHostPathTextField.setText(toLocalPath(myServer, myVolumeBinding.getHostPath()));
    myReadOnlyCheckBox.setSelected(myVolumeBinding.isReadOnly());
  }

  @Override
  public void disposeUIResources() {

  }

  public static String toLocalPath(RemoteServer server, String hostPath) {
    if (server != null && hostPath != null && !SystemInfo.isLinux) {
      List<DockerPathMappingImpl> mappings = ((DockerCloudConfiguration)server.getConfiguration()).getPathMappings();
      for (DockerPathMappingImpl mapping : mappings) {
        String virtualMachinePath = mapping.getVirtualMachinePath();
        if (hostPath.startsWith(virtualMachinePath)) {
          hostPath = mapping.getLocalPath() + StringUtil.trimStart(hostPath, virtualMachinePath);
          return FileUtil.toSystemDependentName(hostPath);
        }
      }
    }

    return hostPath;
  }

  private static String toRemotePath(RemoteServer server, String hostPath) {
    if (server != null && hostPath != null && !SystemInfo.isLinux) {
      hostPath = FileUtil.toSystemIndependentName(hostPath);

      List<DockerPathMappingImpl> mappings = ((DockerCloudConfiguration)server.getConfiguration()).getPathMappings();
      for (DockerPathMappingImpl mapping : mappings) {
        String localPath = FileUtil.toSystemIndependentName(mapping.getLocalPath());
        if (hostPath.startsWith(localPath)) {
          return FileUtil.normalize(mapping.getVirtualMachinePath() + StringUtil.trimStart(hostPath, localPath));
        }
      }
    }

    return hostPath;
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
    myMainPanel.setLayout(new GridLayoutManager(4, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    final JBLabel jBLabel1 = new JBLabel();
    jBLabel1.setText("Container path:");
    myMainPanel.add(jBLabel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final Spacer spacer1 = new Spacer();
    myMainPanel.add(spacer1, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
    myContainerPathTextField = new JTextField();
    myMainPanel.add(myContainerPathTextField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
    final JBLabel jBLabel2 = new JBLabel();
    jBLabel2.setText("Host path:");
    myMainPanel.add(jBLabel2, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myHostPathTextField = new TextFieldWithBrowseButton();
    myMainPanel.add(myHostPathTextField, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myReadOnlyCheckBox = new JCheckBox();
    myReadOnlyCheckBox.setText("Read only");
    myMainPanel.add(myReadOnlyCheckBox, new GridConstraints(2, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    jBLabel2.setLabelFor(myHostPathTextField);
  }

  /**
   * @noinspection ALL
   */
  public JComponent $$$getRootComponent$$$() {
    return myMainPanel;
  }
}
