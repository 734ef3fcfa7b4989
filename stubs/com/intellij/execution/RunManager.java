// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.execution;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.project.Project;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The project's run configurations, kept in memory for the session. */
@Service(Service.Level.PROJECT)
public final class RunManager {
  private final List<RunnerAndConfigurationSettings> mySettings = new CopyOnWriteArrayList<>();
  private volatile RunnerAndConfigurationSettings mySelected;

  public static RunManager getInstance(Project project) {
    return project.getService(RunManager.class);
  }

  public RunnerAndConfigurationSettings createConfiguration(String name, ConfigurationFactory factory) {
    RunConfiguration configuration = factory.createConfiguration(name);
    return () -> configuration;
  }

  public void addConfiguration(RunnerAndConfigurationSettings settings) {
    mySettings.add(settings);
  }

  public List<RunnerAndConfigurationSettings> getAllSettings() {
    return List.copyOf(mySettings);
  }

  public void setSelectedConfiguration(RunnerAndConfigurationSettings settings) {
    mySelected = settings;
  }

  public RunnerAndConfigurationSettings getSelectedConfiguration() {
    return mySelected;
  }
}
