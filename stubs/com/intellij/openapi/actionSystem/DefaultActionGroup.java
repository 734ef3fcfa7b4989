// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi.actionSystem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DefaultActionGroup extends ActionGroup {
  private final List<AnAction> myChildren = new ArrayList<>();

  public DefaultActionGroup() {
  }

  public DefaultActionGroup(AnAction... actions) {
    myChildren.addAll(Arrays.asList(actions));
  }

  public final void add(AnAction action) {
    myChildren.add(action);
  }

  @Override
  public AnAction[] getChildren(AnActionEvent e) {
    return myChildren.toArray(EMPTY_ARRAY);
  }
}
