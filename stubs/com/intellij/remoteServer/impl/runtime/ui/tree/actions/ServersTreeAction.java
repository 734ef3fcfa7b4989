// Stand-in of the host IDE's API (not the IDE itself): an action on the nodes selected in the servers tree.
package com.intellij.remoteServer.impl.runtime.ui.tree.actions;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.remoteServer.impl.runtime.ui.ServersToolWindowContent;

import javax.swing.Icon;
import java.util.ArrayList;
import java.util.List;

/**
 * Takes the selected nodes of the data context ("selectedItems"); shown when every one of them is a target node
 * that {@link #isVisible4} accepts, enabled when each is {@link #isEnabled4} and, for more than one, when the action
 * takes a selection.
 */
public abstract class ServersTreeAction<T> extends AnAction {
  protected ServersTreeAction(String text, String description, Icon icon) {
    super(text, description, icon);
  }

  protected abstract Class<T> getTargetNodeClass();

  protected boolean isVisible4(T node) {
    return true;
  }

  protected boolean isEnabled4(T node) {
    return true;
  }

  protected boolean isMultiSelectionAllowed() {
    return false;
  }

  protected List<T> getSelectedNodes(AnActionEvent e) {
    Object[] items = e.getData(ServersTreeActions.SELECTED_ITEMS);
    List<T> result = new ArrayList<>();
    if (items == null) return result;
    for (Object item : items) {
      if (!getTargetNodeClass().isInstance(item)) return List.of();
      result.add(getTargetNodeClass().cast(item));
    }
    return result;
  }

  @Override
  public void update(AnActionEvent e) {
    List<T> nodes = getSelectedNodes(e);
    boolean visible = !nodes.isEmpty() && nodes.stream().allMatch(this::isVisible4);
    boolean enabled = visible && (nodes.size() == 1 || isMultiSelectionAllowed()) && nodes.stream().allMatch(this::isEnabled4);
    e.getPresentation().setVisible(visible);
    e.getPresentation().setEnabled(enabled);
  }

  @Override
  public void actionPerformed(AnActionEvent e) {
    List<T> nodes = getSelectedNodes(e);
    if (nodes.isEmpty()) return;
    ServersToolWindowContent content = ServersToolWindowContent.getInstance();
    if (isMultiSelectionAllowed()) {
      // an action that takes a selection gets it whole, also of one node
      doActionPerformed(content, e, nodes);
    }
    else if (nodes.size() == 1) {
      doActionPerformed(content, e, nodes.get(0));
    }
  }

  protected void doActionPerformed(ServersToolWindowContent content, AnActionEvent e, List<T> nodes) {
    for (T node : nodes) {
      doActionPerformed(content, e, node);
    }
  }

  protected abstract void doActionPerformed(ServersToolWindowContent content, AnActionEvent e, T node);
}
