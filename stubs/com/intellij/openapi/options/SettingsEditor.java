// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi.options;

import com.intellij.openapi.Disposable;

import javax.swing.JComponent;

/** Edits settings of type S in a component: reset shows them, apply writes the component's values into them. */
public abstract class SettingsEditor<S> implements Disposable {
  private JComponent myComponent;

  public final void resetFrom(S settings) {
    getComponent();
    resetEditorFrom(settings);
  }

  public final void applyTo(S settings) throws ConfigurationException {
    getComponent();
    applyEditorTo(settings);
  }

  public final JComponent getComponent() {
    if (myComponent == null) myComponent = createEditor();
    return myComponent;
  }

  protected abstract void resetEditorFrom(S settings);

  protected abstract void applyEditorTo(S settings) throws ConfigurationException;

  protected abstract JComponent createEditor();

  @Override
  public void dispose() {
  }
}
