/*
 * A Swing form that edits a Docker target configuration in place. createComponent builds a
 * two-column grid once, fills the server list from the registered Docker servers and then calls
 * reset, which copies the configuration's values into the fields. apply writes the fields back
 * into the configuration's state. The Dockerfile and context folder fields are enabled only while
 * Build is selected, and the panel's validation reports when no server is registered.
 */
package com.intellij.docker.remote.run.target.configuration;

import com.intellij.docker.DockerCloudConfiguration;
import com.intellij.docker.DockerCloudType;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogPanel;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.remoteServer.configuration.RemoteServer;
import com.intellij.remoteServer.configuration.RemoteServersManager;

import java.awt.GridLayout;
import java.util.List;
import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.jetbrains.annotations.NotNull;

/**
 * The settings of a Docker target: the server, build from a Dockerfile or pull, the image tag and the run options.
 * It edits the configuration it was made for.
 */
public class DockerTargetConfigurable implements Configurable {
  private final DockerTargetEnvironmentConfiguration myConfig;
  private final JLabel mySectionTitle = new JLabel();
  private final JComboBox<String> myServer = new JComboBox<>();
  private final JRadioButton myBuild = new JRadioButton("Build");
  private final JRadioButton myPull = new JRadioButton("Pull");
  private final JTextField myDockerFile = new JTextField();
  private final JTextField myContextFolder = new JTextField();
  private final JTextField myImageTag = new JTextField();
  private final JTextField myRunOptions = new JTextField();
  private DialogPanel myPanel;

  /**
   * The project is not kept; only the configuration is stored.
   */
  public DockerTargetConfigurable(@NotNull Project project, @NotNull DockerTargetEnvironmentConfiguration config) {
    myConfig = config;
  }

  public void setSectionTitle(String title) {
    mySectionTitle.setText(title);
  }

  @Override
  public String getDisplayName() {
    return "Docker";
  }

  /**
   * One panel for the configurable's life, showing the configuration's values when made.
   */
  @Override
  public DialogPanel createComponent() {
    // Later calls return the same panel without reloading servers or values, so reset has to be
    // called to refresh it.
    if (myPanel != null) return myPanel;
    myPanel = new DialogPanel(new GridLayout(0, 2, 10, 4));
    myPanel.add(mySectionTitle);
    // An empty cell keeps the title alone on its row of the two-column grid.
    myPanel.add(new JLabel());
    addRow("Server:", myServer);
    ButtonGroup mode = new ButtonGroup();
    mode.add(myBuild);
    mode.add(myPull);
    // Build and Pull share one row, and the ButtonGroup makes them exclusive.
    myPanel.add(myBuild);
    myPanel.add(myPull);
    addRow("Dockerfile:", myDockerFile);
    addRow("Context folder:", myContextFolder);
    addRow("Image tag:", myImageTag);
    addRow("Run options:", myRunOptions);
    // The server list is filled only here, so servers registered after the panel was made do not
    // appear.
    for (RemoteServer<DockerCloudConfiguration> server : RemoteServersManager.getInstance().getServers(DockerCloudType.getInstance())) {
      myServer.addItem(server.getName());
    }
    // The listener fires when Build is selected and when it is deselected, so switching to Pull
    // also disables the build fields.
    myBuild.addItemListener(e -> updateEnabled());
    myPanel.setValidateCallbacks(List.of(() -> myServer.getItemCount() == 0 ? new ValidationInfo("No Docker server is configured") : null));
    // reset runs after the server names are in the combo box, so the saved server can be selected
    // from the list.
    reset();
    return myPanel;
  }

  private void addRow(String label, JComponent input) {
    myPanel.add(new JLabel(label));
    myPanel.add(input);
  }

  private void updateEnabled() {
    myDockerFile.setEnabled(myBuild.isSelected());
    myContextFolder.setEnabled(myBuild.isSelected());
  }

  @Override
  public void reset() {
    DockerTargetEnvironmentConfiguration.MyState values = myConfig.getValues();
    RemoteServer<DockerCloudConfiguration> server = myConfig.getDockerServer();
    // A non-editable combo box ignores a name that is not in its list, so a saved server that is
    // no longer registered stays unselected; a null name clears the selection.
    myServer.setSelectedItem(server == null ? null : server.getName());
    (values.getBuildNotPull() ? myBuild : myPull).setSelected(true);
    myDockerFile.setText(values.getBuildImageConfig().getDockerFile());
    myContextFolder.setText(values.getBuildImageConfig().getContextFolder());
    myImageTag.setText(values.getImageTag());
    myRunOptions.setText(values.getContainerConfig().getRunCliOptions());
    // Called directly because setSelected fires the listener only when the selection changes.
    updateEnabled();
  }

  @Override
  public boolean isModified() {
    // Always reports a change, so the settings dialog counts the form as modified and may call
    // apply even when nothing was edited.
    return true;
  }

  @Override
  public void apply() {
    DockerTargetEnvironmentConfiguration.MyState values = myConfig.getValues();
    // Stores the selected name, or null when nothing is selected.
    values.setDockerServerName((String)myServer.getSelectedItem());
    values.setBuildNotPull(myBuild.isSelected());
    // Paths and the tag are trimmed before they are stored; run options are stored exactly as
    // typed.
    values.getBuildImageConfig().setDockerFile(myDockerFile.getText().trim());
    values.getBuildImageConfig().setContextFolder(myContextFolder.getText().trim());
    values.setImageTag(myImageTag.getText().trim());
    values.getContainerConfig().setRunCliOptions(myRunOptions.getText());
  }

  @Override
  public JComponent getPreferredFocusedComponent() {
    return myImageTag;
  }
}
