package com.intellij.docker.view;

import com.intellij.docker.agent.settings.DockerAgentContainerConfig;

import javax.swing.JButton;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

/**
 * An editor tab of a container: its Save button hands the config built from the controls to the
 * applier, which updates the container. A null config means there is nothing to save.
 */
public abstract class DockerRuntimeEditorBase {
  private final String myName;
  private final ConfigApplier myConfigApplier;
  private JPanel myMainPanel;

  protected DockerRuntimeEditorBase(String name, ConfigApplier configApplier) {
    myName = name;
    myConfigApplier = configApplier;
  }

  protected void initControls(JPanel mainPanel, JButton saveButton) {
    myMainPanel = mainPanel;
    saveButton.addActionListener(e -> {
      DockerAgentContainerConfig config = createConfig();
      if (config != null) {
        myConfigApplier.applyConfig(config);
      }
    });
  }

  public JPanel getMainPanel() {
    return myMainPanel;
  }

  public String getName() {
    return myName;
  }

  protected abstract DockerAgentContainerConfig createConfig();

  @NotNull
  protected abstract String getContextHelpId();

  /**
   * Applies the edited part of a container's config; false when there is no container to apply it to.
   */
  @FunctionalInterface
  public interface ConfigApplier {
    boolean applyConfig(@NotNull DockerAgentContainerConfig config);
  }
}
