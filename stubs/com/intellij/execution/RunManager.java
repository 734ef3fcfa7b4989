// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.execution;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The project's run configurations, kept in memory for the session; additions and removals are told on {@link RunManagerListener#TOPIC}. */
@Service(Service.Level.PROJECT)
public final class RunManager {
  private final Project myProject;
  private final List<RunnerAndConfigurationSettings> mySettings = new CopyOnWriteArrayList<>();
  private volatile RunnerAndConfigurationSettings mySelected;

  public RunManager(Project project) {
    myProject = project;
  }

  public static RunManager getInstance(Project project) {
    return project.getService(RunManager.class);
  }

  public RunnerAndConfigurationSettings createConfiguration(String name, ConfigurationFactory factory) {
    RunConfiguration configuration = factory.createConfiguration(name, myProject);
    return () -> configuration;
  }

  /** The first factory of the registered configuration type of that class makes it. */
  public RunnerAndConfigurationSettings createConfiguration(String name, Class<? extends ConfigurationType> typeClass) {
    return createConfiguration(name, ConfigurationType.CONFIGURATION_TYPE_EP.findExtension(typeClass).getConfigurationFactories()[0]);
  }

  /** Added as a configuration made for one run and selected; the host keeps every configuration for the session only. */
  public void setTemporaryConfiguration(RunnerAndConfigurationSettings settings) {
    addConfiguration(settings);
    setSelectedConfiguration(settings);
  }

  /** A configuration the project has already is kept as it is (its changes are its own). */
  public void addConfiguration(RunnerAndConfigurationSettings settings) {
    if (mySettings.contains(settings)) return;
    mySettings.add(settings);
    myProject.getMessageBus().syncPublisher(RunManagerListener.TOPIC).runConfigurationAdded(settings);
  }

  public void removeConfiguration(RunnerAndConfigurationSettings settings) {
    if (mySettings.remove(settings)) myProject.getMessageBus().syncPublisher(RunManagerListener.TOPIC).runConfigurationRemoved(settings);
  }

  public List<RunnerAndConfigurationSettings> getAllSettings() {
    return List.copyOf(mySettings);
  }

  public List<RunnerAndConfigurationSettings> getConfigurationSettingsList(ConfigurationType type) {
    List<RunnerAndConfigurationSettings> result = new ArrayList<>();
    for (RunnerAndConfigurationSettings settings : mySettings) {
      if (settings.getConfiguration().getType() == type) result.add(settings);
    }
    return result;
  }

  public List<RunConfiguration> getConfigurationsList(ConfigurationType type) {
    List<RunConfiguration> result = new ArrayList<>();
    for (RunnerAndConfigurationSettings settings : getConfigurationSettingsList(type)) result.add(settings.getConfiguration());
    return result;
  }

  public RunnerAndConfigurationSettings findConfigurationByName(String name) {
    for (RunnerAndConfigurationSettings settings : mySettings) {
      if (settings.getName().equals(name)) return settings;
    }
    return null;
  }

  public void setSelectedConfiguration(RunnerAndConfigurationSettings settings) {
    mySelected = settings;
  }

  public RunnerAndConfigurationSettings getSelectedConfiguration() {
    return mySelected;
  }
}
