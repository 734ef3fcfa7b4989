/*
 * Edits a container config's environment variables in a table. The current variables are loaded as
 * DockerEnvVarImpl rows, and on save a config is returned that carries only the edited variables.
 */
package com.intellij.docker.view;

import com.intellij.docker.agent.settings.DockerAgentContainerConfig;
import com.intellij.docker.agent.settings.DockerEnvVar;
import com.intellij.docker.agent.settings.DockerEnvVarImpl;
import com.intellij.docker.settings.DockerEnvVarsEditor;
import com.intellij.util.ParameterizedRunnable;
import com.intellij.util.containers.ContainerUtil;

import java.util.List;

public class DockerEnvVarsRuntimeEditor extends DockerTableRuntimeEditor<DockerEnvVarImpl> {

  public DockerEnvVarsRuntimeEditor(DockerAgentContainerConfig config, ParameterizedRunnable<DockerAgentContainerConfig> onSave) {
    super("Environment variables", new DockerEnvVarsEditor(), onSave);

    DockerEnvVar[] envVars = config.getEnvVars();
    // A null variable array is treated as empty, so the table starts with no rows.
    getEditor().setItems(ContainerUtil.map(envVars == null ? new DockerEnvVar[0] : envVars, envVar -> new DockerEnvVarImpl(envVar)));
  }

  @Override
  protected DockerAgentContainerConfig createConfig(final List<DockerEnvVarImpl> items) {
    return new EmptyDockerAgentContainerConfig() {
      @Override
      public DockerEnvVar[] getEnvVars() {
        // The array is built from the items list each time this is called.
        return items.toArray(new DockerEnvVar[items.size()]);
      }
    };
  }

}
