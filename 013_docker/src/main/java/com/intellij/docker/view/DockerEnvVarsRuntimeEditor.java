/*
 * Shows a container's environment variables in an editable table and turns the edited rows back
 * into a container config. The constructor copies each variable from the given config into an
 * editable item, treating a null array as empty. createConfig wraps the edited list in a config
 * that overrides only getEnvVars.
 */
package com.intellij.docker.view;

import com.intellij.docker.agent.settings.DockerAgentContainerConfig;
import com.intellij.docker.agent.settings.DockerEnvVar;
import com.intellij.docker.agent.settings.DockerEnvVarImpl;
import com.intellij.docker.settings.DockerEnvVarsEditor;
import com.intellij.util.Function;
import com.intellij.util.ParameterizedRunnable;
import com.intellij.util.containers.ContainerUtil;

import java.util.List;

public class DockerEnvVarsRuntimeEditor extends DockerTableRuntimeEditor<DockerEnvVarImpl> {
  public DockerEnvVarsRuntimeEditor(DockerAgentContainerConfig config, ParameterizedRunnable<DockerAgentContainerConfig> onSave) {
    super("Environment variables", new DockerEnvVarsEditor(), onSave);

    DockerEnvVar[] envVars = config.getEnvVars();
    // A null array from the config becomes an empty table instead of failing inside the mapping,
    // so a container without variables simply starts with no rows.
    getEditor().setItems(ContainerUtil.map(envVars != null ? envVars : new DockerEnvVar[0], new Function<DockerEnvVar, DockerEnvVarImpl>() {
      @Override
      public DockerEnvVarImpl fun(DockerEnvVar envVar) {
        return new DockerEnvVarImpl(envVar);
      }
    }));
  }

  @Override
  protected DockerAgentContainerConfig createConfig(final List<DockerEnvVarImpl> items) {
    return new EmptyDockerAgentContainerConfig() {
      @Override
      public DockerEnvVar[] getEnvVars() {
        // The array is built on each call from the captured list, so it reflects the list's
        // contents when the getter runs, not when createConfig ran.
        return items.toArray(new DockerEnvVar[items.size()]);
      }
    };
  }
}
