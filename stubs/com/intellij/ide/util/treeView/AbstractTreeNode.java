// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.ide.util.treeView;

import com.intellij.ide.projectView.PresentationData;
import com.intellij.openapi.project.Project;

import java.util.Collection;

public abstract class AbstractTreeNode<T> {
  private final Project myProject;
  private final T myValue;

  protected AbstractTreeNode(Project project, T value) {
    myProject = project;
    myValue = value;
  }

  public final T getValue() {
    return myValue;
  }

  public Project getProject() {
    return myProject;
  }

  @SuppressWarnings("rawtypes")
  public abstract Collection<? extends AbstractTreeNode> getChildren();

  protected abstract void update(PresentationData presentation);

  /**
   * Makes a new presentation on each call; the IDE's node keeps one and refreshes it on update.
   */
  public PresentationData getPresentation() {
    PresentationData presentation = new PresentationData();
    update(presentation);
    return presentation;
  }

  @Override
  public boolean equals(Object o) {
    return o != null && o.getClass() == getClass() && java.util.Objects.equals(myValue, ((AbstractTreeNode<?>)o).myValue);
  }

  @Override
  public int hashCode() {
    return java.util.Objects.hashCode(myValue);
  }
}
