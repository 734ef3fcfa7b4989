// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.util;

import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.pom.Navigatable;

import javax.swing.JComponent;
import javax.swing.KeyStroke;
import java.awt.event.KeyEvent;

/** Enter in the component opens what its data context offers to navigate to (the selection's sources). */
public final class EditSourceOnEnterKeyHandler {
  private EditSourceOnEnterKeyHandler() {
  }

  public static void install(JComponent component) {
    component.registerKeyboardAction(e -> {
      Navigatable[] navigatables = CommonDataKeys.NAVIGATABLE_ARRAY.getData(DataManager.getInstance().getDataContext(component));
      if (navigatables != null) {
        for (Navigatable navigatable : navigatables) navigatable.navigate(true);
      }
    }, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_FOCUSED);
  }
}
