// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.ui.content;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.UserDataHolderBase;

import javax.swing.JComponent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/** One tab of a content manager: a component under a display name. */
public class Content extends UserDataHolderBase implements Disposable {
  public static final String PROP_COMPONENT = "component";
  public static final String PROP_ACTIONS = "actions";

  private final PropertyChangeSupport myChangeSupport = new PropertyChangeSupport(this);
  private JComponent myComponent;
  private final String myDisplayName;
  private boolean myCloseable = true;
  private ContentManager myManager;
  private Computable<JComponent> myFocusedComponent;
  private ActionGroup myActions;
  private String myPlace;
  private JComponent myActionsContextComponent;

  public Content(JComponent component, String displayName) {
    myComponent = component;
    myDisplayName = displayName;
  }

  public JComponent getComponent() {
    return myComponent;
  }

  public void setComponent(JComponent component) {
    JComponent old = myComponent;
    myComponent = component;
    myChangeSupport.firePropertyChange(PROP_COMPONENT, old, component);
  }

  public void addPropertyChangeListener(PropertyChangeListener listener) {
    myChangeSupport.addPropertyChangeListener(listener);
  }

  public String getDisplayName() {
    return myDisplayName;
  }

  public boolean isCloseable() {
    return myCloseable;
  }

  public void setCloseable(boolean closeable) {
    myCloseable = closeable;
  }

  public ContentManager getManager() {
    return myManager;
  }

  public void setManager(ContentManager manager) {
    myManager = manager;
  }

  public boolean isSelected() {
    return myManager != null && myManager.isSelected(this);
  }

  public void setPreferredFocusedComponent(Computable<JComponent> computable) {
    myFocusedComponent = computable;
  }

  public void setPreferredFocusableComponent(JComponent component) {
    myFocusedComponent = () -> component;
  }

  public JComponent getPreferredFocusableComponent() {
    return myFocusedComponent != null ? myFocusedComponent.compute() : myComponent;
  }

  /** The actions the content's toolbar shows (the content manager puts it above the component), run in the component's context. */
  public void setActions(ActionGroup actions, String place, JComponent contextComponent) {
    ActionGroup old = myActions;
    myActions = actions;
    myPlace = place;
    myActionsContextComponent = contextComponent;
    myChangeSupport.firePropertyChange(PROP_ACTIONS, old, actions);
  }

  public JComponent getActionsContextComponent() {
    return myActionsContextComponent;
  }

  public ActionGroup getActions() {
    return myActions;
  }

  public String getPlace() {
    return myPlace;
  }

  /**
   * This does nothing in this stub, so getComponent and getManager still return their values after
   * dispose. The host's content clears both on disposal.
   */
  @Override
  public void dispose() {
  }
}
