/*
 * Edits a container's port bindings in a table, with a "Publish all ports" checkbox above it. The
 * table and checkbox start from the config. While the box is ticked, the table is disabled. On
 * save, createConfig returns an adapter with the edited rows and the checkbox state.
 */
package com.intellij.docker.view;

import com.intellij.docker.agent.settings.DockerAgentContainerConfig;
import com.intellij.docker.agent.settings.DockerPortBinding;
import com.intellij.docker.agent.settings.DockerPortBindingImpl;
import com.intellij.docker.settings.DockerPortBindingsEditor;
import com.intellij.util.containers.ContainerUtil;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JCheckBox;

import org.jetbrains.annotations.NotNull;

public class DockerPortBindingRuntimeEditor<T> extends DockerTableRuntimeEditor<DockerPortBindingImpl> {
  @Override
  @NotNull
  protected String getContextHelpId() {
    return "reference.docker.runtime.port-bindings";
  }

  private final JCheckBox myPublishAllPortsCheckBox;

  public DockerPortBindingRuntimeEditor(final DockerAgentContainerConfig config,
                                        DockerRuntimeEditorBase.ConfigApplier onSave) {
    super("Port Bindings", new DockerPortBindingsEditor(), onSave);

    final DockerPortBinding[] portBindings = config.getPortBindings();
    // A null bindings array becomes an empty table.
    getEditor().setItems(ContainerUtil.map(portBindings != null ? portBindings : new DockerPortBinding[0],
                                           DockerPortBindingImpl::new));

    myPublishAllPortsCheckBox = new JCheckBox("Publish all ports");
    getEditorPlaceholder().add(myPublishAllPortsCheckBox, BorderLayout.NORTH);
    // The checkbox starts from the config's publish-all flag, and updateVisibility at the end of
    // the constructor makes the table's enabled state match it from the start.
    myPublishAllPortsCheckBox.setSelected(config.isPublishAllPorts());
    myPublishAllPortsCheckBox.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        updateVisibility();
      }
    });
    updateVisibility();
  }

  @Override
  protected DockerAgentContainerConfig createConfig(List<DockerPortBindingImpl> items) {
    return new DockerAgentContainerConfig.Adapter() {
      @Override
      public DockerPortBinding[] getPortBindings() {
        return items.toArray(new DockerPortBinding[0]);
      }

      // Reads the checkbox each time it is called, so the value follows the current checkbox
      // state, not a copy taken when the config was created.
      public Boolean getPublishAllPorts() {
        return myPublishAllPortsCheckBox.isSelected();
      }
    };
  }

  /**
   * Despite its name, this changes only whether the table is enabled; the table stays visible.
   */
  private void updateVisibility() {
    getEditor().setEnabled(!myPublishAllPortsCheckBox.isSelected());
  }
}
