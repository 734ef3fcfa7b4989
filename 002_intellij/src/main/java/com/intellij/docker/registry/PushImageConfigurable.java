package com.intellij.docker.registry;

import com.intellij.docker.agent.DockerRepoTag;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.DocumentAdapter;
import com.intellij.ui.components.JBLabel;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.intellij.util.Function;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.text.JTextComponent;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.Nullable;

public class PushImageConfigurable implements Configurable {
  private JComboBox myTagComboBox;
  private JComboBox myRepositoryComboBox;

  private JPanel myMainPanel;
  private JPanel myRegistrySelectionPanelPlaceholder;

  private final DockerRepositoryModel myModel;
  private final List<DockerRepoTag> myExistingTags;
  private final RegistrySelectionEditor myRegistrySelectionEditor;
  private final JTextComponent myRepositoryEditor;

  public PushImageConfigurable(DockerRepositoryModel model, Collection<String> existingRepoTags) {
    myModel = model;
    myExistingTags = ContainerUtil.map(existingRepoTags, new Function<String, DockerRepoTag>() {
      @Override
      public DockerRepoTag fun(String s) {
        return new DockerRepoTag(s);
      }
    });

    List<DockerRegistryConfiguration> pushableRegistries = ContainerUtil.filter(DockerRegistryManager.getInstance().getRegistries(),
                                                                   new Condition<DockerRegistryConfiguration>() {
                                                                     @Override
                                                                     public boolean value(DockerRegistryConfiguration registry) {
                                                                       return registry.hasUserData();
                                                                     }
                                                                   });

    myRegistrySelectionEditor = new RegistrySelectionEditor(pushableRegistries, getDefaultRegistry(pushableRegistries));
    myRegistrySelectionPanelPlaceholder.add(myRegistrySelectionEditor.getMainPanel());
    myRegistrySelectionEditor.setAccountSelectionListener(new Runnable() {
      @Override
      public void run() {
        onRegistrySelected();
      }
    });

    myRepositoryEditor = (JTextComponent)myRepositoryComboBox.getEditor().getEditorComponent();
    myRepositoryEditor.getDocument().addDocumentListener(new DocumentAdapter() {
      @Override
      protected void textChanged(DocumentEvent e) {
        onRepositoryChanged();
      }
    });

    onRegistrySelected();
  }

  @Nullable
  private DockerRegistryConfiguration getDefaultRegistry(List<DockerRegistryConfiguration> pushableRegistries) {
    for (DockerRepoTag tag : myExistingTags) {
      for (DockerRegistryConfiguration registry : pushableRegistries) {
        if (tag.isOwnedBy(registry)) {
          return registry;
        }
      }
    }
    return null;
  }

  final void onRegistrySelected() {
    DockerRegistryConfiguration registryConfiguration = myRegistrySelectionEditor.getSelectedAccount();

    if (registryConfiguration == null) return;

    myRepositoryComboBox.removeAllItems();
    Set<String> addedItems = new LinkedHashSet<String>();

    for (DockerRepoTag existingTag : myExistingTags) {
      if (existingTag.isOwnedBy(registryConfiguration)) {
        String repository = existingTag.getRepository();
        if (addedItems.add(repository)) {
          myRepositoryComboBox.addItem(repository);
        }
      }
    }

    if (!addedItems.isEmpty()) {
      myRepositoryComboBox.setSelectedItem(addedItems.iterator().next());
    }

    onRepositoryChanged();
  }

  final void onRepositoryChanged() {
    DockerRegistryConfiguration registryConfiguration = myRegistrySelectionEditor.getSelectedAccount();
    if (registryConfiguration == null) return;

    String repository = myRepositoryEditor.getText();
    myTagComboBox.removeAllItems();

    for (DockerRepoTag existingTag : myExistingTags) {
      if (existingTag.isOwnedBy(registryConfiguration) && StringUtil.equals(existingTag.getRepository(), repository)) {
        myTagComboBox.addItem(existingTag.getTag());
      }
    }
  }

  @Nls
  @Override
  public String getDisplayName() {
    return "Push Image";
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
    return true;
  }

  @Override
  public void apply() throws ConfigurationException {
    DockerRegistryConfiguration selectedRegistry = myRegistrySelectionEditor.getSelectedAccount();

    if (selectedRegistry == null) {
      throw new ConfigurationException("Registry required");
    }

    String repository = ObjectUtils.tryCast(myRepositoryComboBox.getSelectedItem(), String.class);
    if (StringUtil.isEmpty(repository)) {
      throw new ConfigurationException("Repository required");
    }

    String tag = ObjectUtils.tryCast(myTagComboBox.getSelectedItem(), String.class);
    if (StringUtil.isEmpty(tag)) {
      throw new ConfigurationException("Tag required");
    }

    myModel.setRegistry(selectedRegistry);
    myModel.setRepository(repository);
    myModel.setTag(tag);
  }

  @Override
  public void reset() {
  }

  @Override
  public void disposeUIResources() {
  }

  {
    // GUI initializer generated by IntelliJ IDEA GUI Designer
    // >>> IMPORTANT!! <<<
    // DO NOT EDIT OR ADD ANY CODE HERE!
    $$$setupUI$$$();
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
    myMainPanel.setLayout(new GridLayoutManager(4, 2, new Insets(0, 0, 0, 0), -1, -1));
    final Spacer spacer1 = new Spacer();
    myMainPanel.add(spacer1, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
    final JBLabel jBLabel1 = new JBLabel();
    jBLabel1.setText("Tag:");
    myMainPanel.add(jBLabel1, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myTagComboBox = new JComboBox();
    myTagComboBox.setEditable(true);
    myMainPanel.add(myTagComboBox, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
    myRepositoryComboBox = new JComboBox();
    myRepositoryComboBox.setEditable(true);
    myMainPanel.add(myRepositoryComboBox, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
    final JBLabel jBLabel2 = new JBLabel();
    jBLabel2.setText("Repository:");
    myMainPanel.add(jBLabel2, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myRegistrySelectionPanelPlaceholder = new JPanel();
    myRegistrySelectionPanelPlaceholder.setLayout(new BorderLayout(0, 0));
    myMainPanel.add(myRegistrySelectionPanelPlaceholder, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    final JBLabel jBLabel3 = new JBLabel();
    jBLabel3.setText("Registry:");
    myMainPanel.add(jBLabel3, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
  }

  /**
   * @noinspection ALL
   */
  public JComponent $$$getRootComponent$$$() {
    return myMainPanel;
  }
}
