// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.ui.content.impl;

import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.ui.content.*;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

/** Keeps the list of contents and the selected one; a tabbed UI shows them as tabs. */
public class ContentManagerImpl implements ContentManager {
  private final ContentUI myUI;
  private final List<Content> myContents = new ArrayList<>();
  private final List<ContentManagerListener> myListeners = new ArrayList<>();
  private final JPanel myComponent = new JPanel(new BorderLayout());
  private Content mySelected;
  private boolean mySyncing;

  /**
   * Both canCloseContents and project are dropped here, while the IDE's manager keeps the flag and
   * consults it when asked whether contents can be closed.
   */
  public ContentManagerImpl(ContentUI contentUI, boolean canCloseContents, Project project) {
    myUI = contentUI;
    myComponent.add(contentUI.getComponent(), BorderLayout.CENTER);
    if (tabs() != null) {
      tabs().addChangeListener(e -> {
        int index = tabs().getSelectedIndex();
        if (!mySyncing && index >= 0 && index < myContents.size()) setSelectedContent(myContents.get(index), false);
      });
    }
  }

  private JTabbedPane tabs() {
    return myUI.getComponent() instanceof JTabbedPane pane ? pane : null;
  }

  @Override
  public ContentFactory getFactory() {
    return ContentFactory.SERVICE.getInstance();
  }

  @Override
  public void addContent(Content content) {
    myContents.add(content);
    content.setManager(this);
    content.addPropertyChangeListener(e -> {
      if (Content.PROP_COMPONENT.equals(e.getPropertyName()) || Content.PROP_ACTIONS.equals(e.getPropertyName())) showInTab(content);
    });
    if (tabs() != null) sync(() -> tabs().addTab(content.getDisplayName(), content.getComponent()));
    fire(new ContentManagerEvent(this, content, myContents.size() - 1, ContentManagerEvent.ContentOperation.add), 0);
    if (mySelected == null) setSelectedContent(content, false);
  }

  @Override
  public boolean removeContent(Content content, boolean dispose) {
    int index = myContents.indexOf(content);
    // Listeners get no removal query first, so none can refuse the removal as the IDE's manager
    // allows; the content goes at once.
    if (index < 0) return false;
    removeFromSelection(content);
    myContents.remove(index);
    if (tabs() != null) sync(() -> tabs().removeTabAt(index));
    fire(new ContentManagerEvent(this, content, index, ContentManagerEvent.ContentOperation.remove), 1);
    content.setManager(null);
    if (dispose) Disposer.dispose(content);
    return true;
  }

  @Override
  public void removeFromSelection(Content content) {
    if (mySelected != content) return;
    mySelected = null;
    fire(new ContentManagerEvent(this, content, myContents.indexOf(content), ContentManagerEvent.ContentOperation.remove), 2);
  }

  @Override
  public void setSelectedContent(Content content, boolean requestFocus) {
    int index = myContents.indexOf(content);
    if (index < 0 || mySelected == content) return;
    if (mySelected != null) removeFromSelection(mySelected);
    mySelected = content;
    if (tabs() != null) sync(() -> tabs().setSelectedIndex(index));
    fire(new ContentManagerEvent(this, content, index, ContentManagerEvent.ContentOperation.add), 2);
  }

  @Override
  public boolean isSelected(Content content) {
    return mySelected == content;
  }

  @Override
  public Content[] getContents() {
    return myContents.toArray(new Content[0]);
  }

  @Override
  public boolean canCloseAllContents() {
    // Always true in this stub, whatever the flag given to the constructor, whereas the IDE's
    // manager answers false when contents can't be closed.
    return true;
  }

  @Override
  public void addContentManagerListener(ContentManagerListener listener) {
    myListeners.add(listener);
  }

  @Override
  public JComponent getComponent() {
    return myComponent;
  }

  /** The content's component in its tab, under a toolbar of its actions when it has some. */
  private void showInTab(Content content) {
    int index = myContents.indexOf(content);
    if (index < 0 || tabs() == null) return;
    JComponent component = content.getComponent();
    if (content.getActions() == null) {
      sync(() -> tabs().setComponentAt(index, component));
      return;
    }
    ActionToolbar toolbar = ActionManager.getInstance().createActionToolbar(content.getPlace(), content.getActions(), true);
    toolbar.setTargetComponent(content.getActionsContextComponent());
    JPanel withToolbar = new JPanel(new BorderLayout());
    withToolbar.add(toolbar.getComponent(), BorderLayout.NORTH);
    // the tab lets go of the component first: taken from the tabbed pane directly, it would take its tab along
    sync(() -> tabs().setComponentAt(index, withToolbar));
    withToolbar.add(component, BorderLayout.CENTER);
    component.setVisible(true);
  }

  private void sync(Runnable tabChange) {
    mySyncing = true;
    try {
      tabChange.run();
    }
    finally {
      mySyncing = false;
    }
  }

  /** kind: 0 added, 1 removed, 2 selection changed */
  private void fire(ContentManagerEvent event, int kind) {
    for (ContentManagerListener listener : new ArrayList<>(myListeners)) {
      switch (kind) {
        case 0 -> listener.contentAdded(event);
        case 1 -> listener.contentRemoved(event);
        default -> listener.selectionChanged(event);
      }
    }
  }
}
