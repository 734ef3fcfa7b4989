/*
 * Runtime editor tab that lists a running container's volume bindings in a
 * DockerVolumeBindingsEditor table and saves them through the applier passed to the base class.
 * The constructor loads the container's current bindings into the table, and createConfig turns
 * the edited rows back into a config for saving.
 */
package com.intellij.docker.view;

import com.intellij.docker.agent.settings.DockerAgentContainerConfig;
import com.intellij.docker.agent.settings.DockerVolumeBinding;
import com.intellij.docker.agent.settings.DockerVolumeBindingImpl;
import com.intellij.docker.settings.DockerVolumeBindingsEditor;
import com.intellij.remoteServer.configuration.RemoteServer;
import com.intellij.util.containers.ContainerUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class DockerVolumeBindingsRuntimeEditor<T> extends DockerTableRuntimeEditor<DockerVolumeBindingImpl> {
  @Override
  @NotNull
  protected String getContextHelpId() {
    return "reference.docker.runtime.volume-bindings";
  }

  public DockerVolumeBindingsRuntimeEditor(DockerAgentContainerConfig config,
                                           DockerRuntimeEditorBase.ConfigApplier onSave,
                                           RemoteServer server) {
    super("Volume Bindings", new DockerVolumeBindingsEditor(server), onSave);
    DockerVolumeBinding[] volumeBindings = config.getVolumeBindings();
    // A null bindings array is treated as empty; each binding is wrapped in a
    // DockerVolumeBindingImpl, the row type the table edits.
    getEditor().setItems(ContainerUtil.map(volumeBindings != null ? volumeBindings : new DockerVolumeBinding[0], (binding) -> {
      return new DockerVolumeBindingImpl(binding);
    }));
  }


  /**
   * The resulting config carries only volume bindings. Every other getter keeps the null or false
   * default from DockerAgentContainerConfig.Adapter. Each call copies the list's current items.
   */
  protected DockerAgentContainerConfig createConfig(final List<DockerVolumeBindingImpl> items) {
    return new DockerAgentContainerConfig.Adapter() {
      public DockerVolumeBinding[] getVolumeBindings() {
        return items.toArray(new DockerVolumeBinding[items.size()]);
      }
    };
  }
}
