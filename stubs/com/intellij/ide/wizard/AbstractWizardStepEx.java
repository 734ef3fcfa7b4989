// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.ide.wizard;

import java.util.ArrayList;
import java.util.List;
import javax.swing.JComponent;

/** A wizard page: its id and its neighbours' ids, whether it is complete, and what it keeps when left. */
public abstract class AbstractWizardStepEx {
  public enum CommitType { Prev, Next, Finish }

  public interface Listener {
    void stateChanged();
  }

  private final String myTitle;
  private final List<Listener> myListeners = new ArrayList<>();

  protected AbstractWizardStepEx(String title) {
    myTitle = title;
  }

  public String getTitle() {
    return myTitle;
  }

  public abstract Object getStepId();

  public abstract Object getNextStepId();

  public abstract Object getPreviousStepId();

  public abstract boolean isComplete();

  public abstract void commit(CommitType commitType) throws CommitStepException;

  public abstract JComponent getComponent();

  public JComponent getPreferredFocusedComponent() {
    return null;
  }

  /** Called each time the page is shown. */
  public void _init() {
  }

  public void dispose() {
  }

  public void addStepListener(Listener listener) {
    myListeners.add(listener);
  }

  protected void fireStateChanged() {
    for (Listener listener : myListeners) listener.stateChanged();
  }
}
