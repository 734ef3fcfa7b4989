// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi.ui.popup;

public class JBPopupFactory {
  private static final JBPopupFactory ourInstance = new JBPopupFactory();

  public static JBPopupFactory getInstance() {
    return ourInstance;
  }

  public <T> ListPopup createListPopup(ListPopupStep<T> step) {
    return new ListPopup(step);
  }
}
