// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.ui;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import java.awt.Component;

/** A list cell with a text on the left and an icon on the right. */
public abstract class ListCellRendererWithRightAlignedComponent<T> implements ListCellRenderer<T> {
  private final DefaultListCellRenderer myRenderer = new DefaultListCellRenderer();
  private String myLeftText;
  private Icon myRightIcon;

  protected abstract void customize(T value);

  protected void setLeftText(String text) {
    myLeftText = text;
  }

  protected void setRightIcon(Icon icon) {
    myRightIcon = icon;
  }

  @Override
  public Component getListCellRendererComponent(JList<? extends T> list, T value, int index, boolean selected, boolean focused) {
    customize(value);
    Component component = myRenderer.getListCellRendererComponent(list, myLeftText, index, selected, focused);
    myRenderer.setIcon(myRightIcon);
    myRenderer.setHorizontalTextPosition(DefaultListCellRenderer.LEADING);
    return component;
  }
}
