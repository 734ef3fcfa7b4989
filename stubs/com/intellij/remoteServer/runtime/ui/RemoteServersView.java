// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.remoteServer.runtime.ui;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.remoteServer.impl.runtime.ui.tree.ServersTreeNodeSelector;
import com.intellij.remoteServer.runtime.ServerConnection;

import java.util.ArrayList;
import java.util.List;

public class RemoteServersView {
  private final List<Object[]> mySelectors = new ArrayList<>();

  public static RemoteServersView getInstance(Project project) {
    RemoteServersView view = project.getUserData(KEY);
    if (view == null) {
      view = new RemoteServersView();
      project.putUserData(KEY, view);
    }
    return view;
  }

  private static final com.intellij.openapi.util.Key<RemoteServersView> KEY = com.intellij.openapi.util.Key.create("RemoteServersView");

  public void registerCustomTreeNodeSelector(ServersTreeNodeSelector selector, Condition<ServerConnection<?>> condition) {
    // In this stub the pair is only added to a list that nothing reads, unlike the IDE, which uses
    // registered selectors for nodes of matching connections.
    mySelectors.add(new Object[]{selector, condition});
  }
}
