// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.execution.services;

import com.intellij.openapi.project.Project;

import java.util.concurrent.CompletableFuture;

public class ServiceViewManager {
  private volatile Object mySelected;

  public static ServiceViewManager getInstance(Project project) {
    ServiceViewManager manager = project.getUserData(KEY);
    if (manager == null) {
      manager = new ServiceViewManager();
      project.putUserData(KEY, manager);
    }
    return manager;
  }

  private static final com.intellij.openapi.util.Key<ServiceViewManager> KEY = com.intellij.openapi.util.Key.create("ServiceViewManager");

  /**
   * Only records the service: the contributor class, activate and focus are ignored and no view
   * changes, unlike the IDE, which selects it in the Services view.
   */
  public CompletableFuture<Void> select(Object service, Class<?> contributorClass, boolean activate, boolean focus) {
    mySelected = service;
    return CompletableFuture.completedFuture(null);
  }

  public Object getSelected() {
    return mySelected;
  }
}
