/*
 * Edits a container's volume bindings in a table editor. The constructor copies each binding from
 * the given config into an editable item, showing a null array as an empty table. createConfig
 * wraps the edited list in a config whose getVolumeBindings returns those rows as an array.
 */
package com.intellij.docker.view;

import com.intellij.docker.agent.settings.DockerAgentContainerConfig;
import com.intellij.docker.agent.settings.DockerVolumeBinding;
import com.intellij.docker.agent.settings.DockerVolumeBindingImpl;
import com.intellij.docker.settings.DockerVolumeBindingsEditor;
import com.intellij.util.Function;
import com.intellij.util.ParameterizedRunnable;
import com.intellij.util.containers.ContainerUtil;

import java.util.List;

public class DockerVolumeBindingsRuntimeEditor<T> extends DockerTableRuntimeEditor<DockerVolumeBindingImpl> {
  public DockerVolumeBindingsRuntimeEditor(DockerAgentContainerConfig config, ParameterizedRunnable<DockerAgentContainerConfig> onSave) {
    super("Volume Bindings", new DockerVolumeBindingsEditor(), onSave);

    DockerVolumeBinding[] volumeBindings = config.getVolumeBindings();
    // The null check lets a container without volume bindings open with an empty table instead of
    // failing in the mapping.
    getEditor().setItems(ContainerUtil.map(volumeBindings != null ? volumeBindings : new DockerVolumeBinding[0], new Function<DockerVolumeBinding, DockerVolumeBindingImpl>() {
      @Override
      public DockerVolumeBindingImpl fun(DockerVolumeBinding engineImpl) {
        return new DockerVolumeBindingImpl(engineImpl);
      }
    }));
  }

  @Override
  protected DockerAgentContainerConfig createConfig(final List<DockerVolumeBindingImpl> items) {
    return new EmptyDockerAgentContainerConfig() {
      @Override
      public DockerVolumeBinding[] getVolumeBindings() {
        // The array is sized to the list so toArray fills it in place, and it is rebuilt from the
        // current list each time the getter is called.
        return items.toArray(new DockerVolumeBinding[items.size()]);
      }
    };
  }
}
