// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.ui.content;

import javax.swing.JComponent;

public class ContentFactory {
  private static final ContentFactory INSTANCE = new ContentFactory();

  public static final class SERVICE {
    public static ContentFactory getInstance() {
      return INSTANCE;
    }
  }

  public Content createContent(JComponent component, String displayName, boolean isLockable) {
    return new Content(component, displayName);
  }
}
