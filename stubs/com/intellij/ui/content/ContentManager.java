// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.ui.content;

import javax.swing.JComponent;

public interface ContentManager {
  ContentFactory getFactory();

  void addContent(Content content);

  boolean removeContent(Content content, boolean dispose);

  void removeFromSelection(Content content);

  void setSelectedContent(Content content, boolean requestFocus);

  boolean isSelected(Content content);

  Content[] getContents();

  boolean canCloseAllContents();

  void addContentManagerListener(ContentManagerListener listener);

  JComponent getComponent();
}
