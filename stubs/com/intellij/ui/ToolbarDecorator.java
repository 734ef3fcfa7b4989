// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.ui;

import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.AnActionEvent;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;

/** A table in a scroll pane under a row of buttons, one for each extra action. */
public class ToolbarDecorator {
  private final JTable myTable;
  private final List<AnActionButton> myExtraActions = new ArrayList<>();

  private ToolbarDecorator(JTable table) {
    myTable = table;
  }

  public static ToolbarDecorator createDecorator(JTable table) {
    return new ToolbarDecorator(table);
  }

  public ToolbarDecorator addExtraAction(AnActionButton action) {
    myExtraActions.add(action);
    return this;
  }

  public JPanel createPanel() {
    JPanel panel = new JPanel(new BorderLayout());
    JPanel toolbar = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
    // Buttons here are never disabled or hidden, because no action's update method is called,
    // whereas the host's toolbars run update before showing each action.
    for (AnActionButton action : myExtraActions) {
      JButton button = new JButton(action.getTemplatePresentation().getIcon());
      button.setToolTipText(action.getTemplatePresentation().getText());
      button.addActionListener(e -> action.actionPerformed(
        AnActionEvent.createFromAnAction(action, null, "ToolbarDecorator", DataManager.getInstance().getDataContext(myTable))));
      toolbar.add(button);
    }
    panel.add(toolbar, BorderLayout.NORTH);
    panel.add(new JScrollPane(myTable), BorderLayout.CENTER);
    return panel;
  }
}
