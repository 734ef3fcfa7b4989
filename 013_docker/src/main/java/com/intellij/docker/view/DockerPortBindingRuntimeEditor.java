/*
 * Edits a container's port bindings in a table, with a publish-all-ports check box placed above
 * the table. The constructor copies the bindings from the config, treating null as empty, and sets
 * the check box from the config. While the box is ticked the table is disabled. createConfig
 * returns a config that carries the edited bindings together with the current state of the check
 * box.
 */
package com.intellij.docker.view;

import com.intellij.docker.agent.settings.DockerAgentContainerConfig;
import com.intellij.docker.agent.settings.DockerPortBinding;
import com.intellij.docker.agent.settings.DockerPortBindingImpl;
import com.intellij.docker.settings.DockerPortBindingsEditor;
import com.intellij.util.Function;
import com.intellij.util.ParameterizedRunnable;
import com.intellij.util.containers.ContainerUtil;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JCheckBox;

public class DockerPortBindingRuntimeEditor<T> extends DockerTableRuntimeEditor<DockerPortBindingImpl> {
  /**
   * Read both by updateVisibility and by each config built in createConfig, so those configs
   * report the box's state at the moment they are queried.
   */
  private JCheckBox myPublishAllPortsCheckBox;

  public DockerPortBindingRuntimeEditor(DockerAgentContainerConfig config, ParameterizedRunnable<DockerAgentContainerConfig> onSave) {
    super("Port Bindings", new DockerPortBindingsEditor(), onSave);

    DockerPortBinding[] portBinding = config.getPortBindings();
    getEditor().setItems(ContainerUtil.map(portBinding != null ? portBinding : new DockerPortBinding[0], new Function<DockerPortBinding, DockerPortBindingImpl>() {
      @Override
      public DockerPortBindingImpl fun(DockerPortBinding engineImpl) {
        return new DockerPortBindingImpl(engineImpl);
      }
    }));

    myPublishAllPortsCheckBox = new JCheckBox("Publish all ports");
    // Added with the NORTH constraint so the check box sits above the table in the editor
    // placeholder.
    getEditorPlaceholder().add(myPublishAllPortsCheckBox, BorderLayout.NORTH);
    myPublishAllPortsCheckBox.setSelected(config.isPublishAllPorts());
    myPublishAllPortsCheckBox.addActionListener(
      new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          updateVisibility();
        }
      }
    );
    // Called once here so the table's enabled state matches the initial box state; the listener
    // only reacts to later clicks.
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
        // Reads the check box live rather than a captured value, so a config built earlier still
        // returns whatever the box shows when this getter is called.
        return myPublishAllPortsCheckBox.isSelected();
      }
    };
  }

  private void updateVisibility() {
    // A ticked box means all ports are published, so the individual bindings table is disabled,
    // and it is enabled again when the box is cleared.
    getEditor().setEnabled(!myPublishAllPortsCheckBox.isSelected());
  }
}
