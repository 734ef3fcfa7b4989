/*
 * Edits a container config's port bindings in a table, with a "Publish all ports" checkbox above
 * it. The table is loaded from the config's bindings and the checkbox from its publish-all flag.
 * On save a config is built carrying the edited bindings and the checkbox state.
 */
package com.intellij.docker.view;

import com.intellij.docker.agent.settings.DockerAgentContainerConfig;
import com.intellij.docker.agent.settings.DockerPortBinding;
import com.intellij.docker.agent.settings.DockerPortBindingImpl;
import com.intellij.docker.settings.DockerPortBindingsEditor;
import com.intellij.util.ParameterizedRunnable;
import com.intellij.util.containers.ContainerUtil;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JCheckBox;

public class DockerPortBindingRuntimeEditor<T> extends DockerTableRuntimeEditor<DockerPortBindingImpl> {
  private JCheckBox myPublishAllPortsCheckBox;

  public DockerPortBindingRuntimeEditor(DockerAgentContainerConfig config, ParameterizedRunnable<DockerAgentContainerConfig> onSave) {
    super("Port Bindings", new DockerPortBindingsEditor(), onSave);

    DockerPortBinding[] portBindings = config.getPortBindings();
    // A null bindings array is treated as empty, so the table starts with no rows.
    getEditor().setItems(ContainerUtil.map(
      portBindings != null ? portBindings : new DockerPortBinding[0],
      binding -> new DockerPortBindingImpl(binding)
    ));

    myPublishAllPortsCheckBox = new JCheckBox("Publish all ports");
    // The checkbox sits in the north slot of the editor placeholder, above the bindings table.
    getEditorPlaceholder().add(myPublishAllPortsCheckBox, BorderLayout.NORTH);
    myPublishAllPortsCheckBox.setSelected(config.isPublishAllPorts());
    myPublishAllPortsCheckBox.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        updateVisibility();
      }
    });
    // Syncs the table's enabled state with the checkbox's initial value, because the listener only
    // fires on later clicks.
    updateVisibility();
  }

  @Override
  protected DockerAgentContainerConfig createConfig(final List<DockerPortBindingImpl> items) {
    return new EmptyDockerAgentContainerConfig() {
      @Override
      public DockerPortBinding[] getPortBindings() {
        return items.toArray(new DockerPortBinding[items.size()]);
      }

      @Override
      public Boolean getPublishAllPorts() {
        // Read from the checkbox when called, so the value reflects its state at that moment.
        return myPublishAllPortsCheckBox.isSelected();
      }
    };
  }

  private void updateVisibility() {
    // While publish-all is selected the table is disabled, but createConfig still returns the
    // listed bindings.
    getEditor().setEnabled(!myPublishAllPortsCheckBox.isSelected());
  }
}
