/*
 * Builds a properties panel for a Docker image or container runtime. The panel has a name/value
 * table with a copy-to-clipboard toolbar button and, for containers only, an editable
 * container-name combo box with a Save button. The constructor builds the widgets in setupUI and
 * hands the main panel and Save button to the base class. It then fills myItems with rows chosen
 * by whether the runtime has a container ID, and binds that list to the table. createConfig later
 * reads the combo box, asks for confirmation when the container has several names, checks the name
 * against CONTAINER_NAME_PATTERN, and returns a config carrying only the name, or null to cancel.
 */
package com.intellij.docker.view;

import com.intellij.docker.agent.settings.DockerAgentContainerConfig;
import com.intellij.docker.i18n.DockerBundle;
import com.intellij.docker.runtimes.DockerApplicationRuntime;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remoteServer.util.Column;
import com.intellij.remoteServer.util.JTableWrapper;
import com.intellij.ui.AnActionButton;
import com.intellij.ui.ToolbarDecorator;
import com.intellij.ui.table.JBTable;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

public class DockerPropertiesRuntimeEditor extends DockerRuntimeEditorBase {
  private JButton mySaveButton;
  private JPanel myTablePlaceHolder;
  private JLabel myContainerLabel;
  private JPanel myMainPanel;
  private JComboBox myContainerNamesBox;

  /**
   * Rows of the table in display order; the copy action and the table wrapper both read this one
   * list, so a row added here appears in both.
   */
  final List<DockerContainerProp> myItems;
  /**
   * The whole name must match: an optional leading slash, then one or more letters, digits,
   * underscores, dots or hyphens; "/web_1" passes, while "my app" and the empty string fail.
   */
  private static final Pattern CONTAINER_NAME_PATTERN = Pattern.compile("^[\\/]?[a-zA-Z0-9_.-]+");
  final JBTable myPropsTable;

  public DockerPropertiesRuntimeEditor(DockerAgentContainerConfig config,
                                       DockerApplicationRuntime applicationRuntime,
                                       ConfigApplier configApplier) {
    super("Properties", configApplier);
    // Must run before initControls, because it creates the main panel and Save button passed
    // there, as well as the combo box and placeholder used below.
    setupUI();
    myPropsTable = new JBTable();

    initControls(myMainPanel, mySaveButton);

    myItems = new ArrayList<>();

    AnActionButton copyAction =
      new AnActionButton("Copy to clipboard", AllIcons.Actions.Copy) {
        // Reads myItems when clicked, not when created, so rows added further down the constructor
        // are included; each row becomes "name: value" on its own line.
        @Override
        public void actionPerformed(@NotNull final AnActionEvent e) {
          final StringBuilder items = new StringBuilder();
          for (DockerContainerProp item : myItems) {
            items.append(item.getName()).append(": ").append(item.getValue()).append('\n');
          }
          final Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
          final StringSelection strSel = new StringSelection(items.toString());
          clipboard.setContents(strSel, strSel);
        }
      };

    myItems.add(new DockerContainerProp("Image ID", applicationRuntime.getImageId()));
    String containerId = applicationRuntime.getContainerId();
    if (containerId != null) {
      // Only the container branch fills the combo box; for an image it stays empty and is hidden.
      myContainerNamesBox.removeAllItems();
      String requestedContainerName = config.getContainerName();
      // When the runtime reports no names, the name from the config is the only choice; a null
      // list with config name "web" gives a box holding "web" and a "Container names" row of
      // "web".
      String[] containerNames = Optional.ofNullable(applicationRuntime.getContainerNames()).orElseGet(() -> new String[]{
        requestedContainerName});
      for (String name : containerNames) {
        myContainerNamesBox.addItem(name);
      }
      myContainerNamesBox.setSelectedItem(requestedContainerName);
      myItems.add(new DockerContainerProp("Container ID", containerId));
      // Names are joined with "; ", so the names a and b show as "a; b".
      myItems.add(new DockerContainerProp("Container names", StringUtil.join(containerNames, "; ")));
    }
    else {
      hideContainerControls();

      final String parentId = applicationRuntime.getImageParentId();

      if (StringUtil.isNotEmpty(parentId)) {
        myItems.add(new DockerContainerProp("Parent ID", parentId));
      }

      myItems.add(new DockerContainerProp("Image Tags", StringUtil.join(applicationRuntime.getImageRepoTags(), "; ")));
    }

    ToolbarDecorator tableDecorator = ToolbarDecorator.createDecorator(myPropsTable)
      .addExtraAction(copyAction);
    JPanel panel = tableDecorator.createPanel();
    myTablePlaceHolder.add(panel);
    JTableWrapper<DockerContainerProp, ColumnBase> mt =
      new JTableWrapper<>(myPropsTable,
                          new ColumnBase[]{new NameColumn(),
                            new ValueColumn()});
    // Called after every row is added, so the table shows the final list.
    mt.setInputRows(myItems);
  }

  @Override
  protected DockerAgentContainerConfig createConfig() {
    // Reads the combo box editor's text, so a name typed by the user is used, not only one picked
    // from the list.
    String containerName = myContainerNamesBox.getEditor().getItem().toString();

    // With several names the user must confirm the change first, and a dialog result of 1 cancels
    // by returning null; with exactly one name no dialog is shown; with no names the method
    // returns null.
    if (myContainerNamesBox.getItemCount() > 1) {
      int messageState = Messages.showYesNoDialog(getMainPanel(),
                                                  DockerBundle.getText("DockerPropertiesRuntimeEditor.containers.names.warning"),
                                                  "Changing Container Name", Messages.getWarningIcon());
      if (messageState == 1) {
        return null;
      }
    }
    else if (myContainerNamesBox.getItemCount() != 1) {
      return null;
    }
    // matches() tests the whole string, so a valid prefix followed by other characters is
    // rejected.
    if (CONTAINER_NAME_PATTERN.matcher(containerName).matches()) {
      // Only getContainerName is overridden; every other value comes from
      // DockerAgentContainerConfig.Adapter.
      return new DockerAgentContainerConfig.Adapter() {
        @Override
        public String getContainerName() {
          return StringUtil.nullize(containerName);
        }
      };
    }
    else {
      // The empty name gets its own message; any other invalid name is inserted into the bundle
      // text.
      Messages.showErrorDialog(containerName.isEmpty()
                               ? "Empty container name is not allowed"
                               : DockerBundle.getText("DockerPropertiesRuntimeEditor.container.name.error", containerName), "Invalid Container Name");
      return null;
    }
  }

  /**
   * Used for image runtimes, which have no container name to edit or save.
   */
  private void hideContainerControls() {
    myContainerLabel.setVisible(false);
    myContainerNamesBox.setVisible(false);
    mySaveButton.setVisible(false);
  }

  @NotNull
  @Override
  protected String getContextHelpId() {
    return "reference.docker.runtime.properties";
  }

  private void setupUI() {
    myMainPanel = new JPanel();
    // Two rows by three columns: row 0 holds the label, combo box and Save button, and row 1 holds
    // the table placeholder spanning all three columns.
    myMainPanel.setLayout(new GridLayoutManager(2, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
    myContainerLabel = new JLabel();
    myContainerLabel.setText("Container name:");
    myMainPanel.add(myContainerLabel,
                    new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED,
                                        GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    mySaveButton = new JButton();
    mySaveButton.setText("Save");
    myMainPanel.add(mySaveButton,
                    new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE,
                                        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                        GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    myTablePlaceHolder = new JPanel();
    myTablePlaceHolder.setLayout(new BorderLayout(0, 0));
    myMainPanel.add(myTablePlaceHolder,
                    new GridConstraints(1, 0, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0,
                                        false));
    myContainerNamesBox = new JComboBox();
    myContainerNamesBox.setEditable(true);
    // The combo box sits between the label and the button, may grow horizontally, and has a
    // preferred width of 180 pixels.
    myMainPanel.add(myContainerNamesBox,
                    new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL,
                                        GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
                                        GridConstraints.SIZEPOLICY_FIXED, null,
                                        new Dimension(180, -1), null, 0, false));
  }

  /**
   * @noinspection ALL
   */
  public JComponent $$$getRootComponent$$$() {
    // Returns the root panel built by setupUI.
    return myMainPanel;
  }

  /**
   * A common column type for DockerContainerProp rows, so the Name and Value columns fit in one
   * array for JTableWrapper.
   */
  public abstract static class ColumnBase extends Column<DockerContainerProp> {
    public ColumnBase(String name) {
      super(name);
    }
  }

  private static class NameColumn extends ColumnBase {
    NameColumn() {
      super("Name");
    }

    @Override
    public Object getColumnValue(DockerContainerProp item) {
      return item.getName();
    }
  }

  private static class ValueColumn extends ColumnBase {
    ValueColumn() {
      super("Value");
    }

    @Override
    public Object getColumnValue(DockerContainerProp item) {
      return item.getValue();
    }
  }

  /**
   * Immutable name/value pair forming one row of the properties table.
   */
  static class DockerContainerProp {
    private final String myName;
    private final String myValue;

    DockerContainerProp(final String name, final String value) {
      myName = name;
      myValue = value;
    }

    public String getName() { return myName; }

    public String getValue() { return myValue; }
  }
}
