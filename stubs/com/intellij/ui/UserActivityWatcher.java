// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.ui;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/** Tells its listeners of each edit the user makes in the registered component's inputs. */
public class UserActivityWatcher {
  private final List<UserActivityListener> myListeners = new ArrayList<>();

  public void addUserActivityListener(UserActivityListener listener) {
    myListeners.add(listener);
  }

  public void register(Component component) {
    if (component instanceof JTextComponent text) {
      text.getDocument().addDocumentListener(new DocumentListener() {
        @Override
        public void insertUpdate(DocumentEvent e) {
          fire();
        }

        @Override
        public void removeUpdate(DocumentEvent e) {
          fire();
        }

        @Override
        public void changedUpdate(DocumentEvent e) {
          fire();
        }
      });
    }
    else if (component instanceof AbstractButton button) button.addItemListener(e -> fire());
    else if (component instanceof JComboBox<?> combo) combo.addItemListener(e -> fire());
    else if (component instanceof Container container) {
      // Children are walked once, at register time, so later additions go unwatched here, unlike
      // the host's watcher, which follows components added to the tree.
      for (Component child : container.getComponents()) register(child);
    }
  }

  private void fire() {
    for (UserActivityListener listener : myListeners) listener.stateChanged();
  }
}
