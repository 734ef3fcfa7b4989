/*
 * Edits a Docker container's environment variables in a table. The constructor copies the config's
 * variables into DockerEnvVarImpl rows. On save, createConfig wraps the edited rows in a config
 * adapter whose getEnvVars returns them.
 */
package com.intellij.docker.view;

import com.intellij.docker.agent.settings.DockerAgentContainerConfig;
import com.intellij.docker.agent.settings.DockerEnvVar;
import com.intellij.docker.agent.settings.DockerEnvVarImpl;
import com.intellij.docker.settings.DockerEnvVarsEditor;
import com.intellij.util.containers.ContainerUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class DockerEnvVarsRuntimeEditor extends DockerTableRuntimeEditor<DockerEnvVarImpl> {
  @Override
  @NotNull
  protected String getContextHelpId() {
    return "reference.docker.runtime.env-vars";
  }

  public DockerEnvVarsRuntimeEditor(final DockerAgentContainerConfig config, DockerRuntimeEditorBase.ConfigApplier onSave) {
    super("Environment variables", new DockerEnvVarsEditor(), onSave);

    final DockerEnvVar[] envVars = config.getEnvVars();
    // A null variable array becomes an empty table instead of failing.
    getEditor().setItems(ContainerUtil.map(envVars != null ? envVars : new DockerEnvVar[0],
                                           DockerEnvVarImpl::new));
  }

  @Override
  protected DockerAgentContainerConfig createConfig(List<DockerEnvVarImpl> items) {
    // Only getEnvVars is overridden here; every other getter of the returned config comes from
    // DockerAgentContainerConfig.Adapter.
    return new DockerAgentContainerConfig.Adapter() {
      @Override
      public DockerEnvVar[] getEnvVars() {
        return items.toArray(new DockerEnvVar[0]);
      }
    };
  }
}
