// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.execution.services;

import com.intellij.navigation.ItemPresentation;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.DataProvider;
import com.intellij.pom.Navigatable;

import javax.swing.JComponent;
import java.awt.event.MouseEvent;

public interface ServiceViewDescriptor {
  ItemPresentation getPresentation();

  default String getId() {
    return getPresentation().getPresentableText();
  }

  default JComponent getContentComponent() {
    return null;
  }

  default ActionGroup getToolbarActions() {
    return null;
  }

  default ActionGroup getPopupActions() {
    return null;
  }

  default DataProvider getDataProvider() {
    return null;
  }

  default void onNodeSelected() {
  }

  default void onNodeUnselected() {
  }

  default boolean handleDoubleClick(MouseEvent event) {
    return false;
  }

  default Navigatable getNavigatable() {
    return null;
  }

  default Runnable getRemover() {
    return null;
  }
}
