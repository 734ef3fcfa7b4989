/*
 * Builds a tab's panel around a table editor: the table's panel goes into a BorderLayout
 * placeholder with a right-aligned Save button below it, and initControls wires that button so
 * that pressing it turns the table's current rows into a config through the subclass. Subclasses
 * reach the table through getEditor and can add controls around it in the placeholder.
 */
package com.intellij.docker.view;

import com.intellij.docker.agent.settings.DockerAgentContainerConfig;
import com.intellij.docker.settings.TableWithCardEditor;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * An editor tab holding one table of container settings above a Save button; the table sits in a
 * placeholder that subclasses may add controls to.
 */
public abstract class DockerTableRuntimeEditor<T> extends DockerRuntimeEditorBase {
  private final TableWithCardEditor<T, ?> myEditor;
  private final JPanel myEditorPlaceholder = new JPanel(new BorderLayout());

  protected DockerTableRuntimeEditor(String name, TableWithCardEditor<T, ?> tableEditor, ConfigApplier onSave) {
    super(name, onSave);
    myEditor = tableEditor;
    myEditorPlaceholder.add(tableEditor.getPanel(), BorderLayout.CENTER);
    JButton saveButton = new JButton("Save");
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    buttons.add(saveButton);
    JPanel mainPanel = new JPanel(new BorderLayout());
    mainPanel.add(myEditorPlaceholder, BorderLayout.CENTER);
    mainPanel.add(buttons, BorderLayout.SOUTH);
    initControls(mainPanel, saveButton);
  }

  public TableWithCardEditor<T, ?> getEditor() {
    return myEditor;
  }

  protected JPanel getEditorPlaceholder() {
    return myEditorPlaceholder;
  }

  @Override
  protected DockerAgentContainerConfig createConfig() {
    // Reads the rows at the moment Save is pressed; if the subclass returns null, the base class
    // skips applying.
    return createConfig(myEditor.getItems());
  }

  protected abstract DockerAgentContainerConfig createConfig(List<T> items);
}
