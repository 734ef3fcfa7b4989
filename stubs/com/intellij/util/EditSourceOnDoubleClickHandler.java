// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.util;

import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.pom.Navigatable;

import javax.swing.JTree;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/** A double click on a tree's row opens what the tree's data context offers to navigate to (the selection's sources). */
public final class EditSourceOnDoubleClickHandler {
  private EditSourceOnDoubleClickHandler() {
  }

  public static void install(JTree tree) {
    tree.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        if (e.getClickCount() != 2 || tree.getRowForLocation(e.getX(), e.getY()) < 0) return;
        Navigatable[] navigatables = CommonDataKeys.NAVIGATABLE_ARRAY.getData(DataManager.getInstance().getDataContext(tree));
        if (navigatables != null) {
          for (Navigatable navigatable : navigatables) navigatable.navigate(true);
        }
      }
    });
  }
}
