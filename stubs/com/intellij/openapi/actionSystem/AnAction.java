// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.Disposable;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import java.awt.event.ActionEvent;

public abstract class AnAction {
  public static final AnAction[] EMPTY_ARRAY = new AnAction[0];

  private final Presentation myTemplatePresentation = new Presentation();

  public AnAction() {
  }

  public AnAction(String text) {
    myTemplatePresentation.setText(text);
  }

  public AnAction(String text, String description, Icon icon) {
    myTemplatePresentation.setText(text);
    myTemplatePresentation.setDescription(description);
    myTemplatePresentation.setIcon(icon);
  }

  public final Presentation getTemplatePresentation() {
    return myTemplatePresentation;
  }

  /** Binds the shortcuts to this action while the component, or one inside it, has the focus (its input and action maps). */
  public final void registerCustomShortcutSet(ShortcutSet shortcutSet, JComponent component, Disposable parentDisposable) {
    // The parent disposable is ignored, so the binding outlives it, unlike the IDE, which removes
    // it on disposal.
    for (KeyStroke stroke : shortcutSet.getKeyStrokes()) component.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(stroke, this);
    component.getActionMap().put(this, new AbstractAction(myTemplatePresentation.getText()) {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Empty data context: getProject gives null here, unlike the IDE.
        AnActionEvent event = AnActionEvent.createFromAnAction(AnAction.this, null, "keyboard shortcut", DataContext.EMPTY_CONTEXT);
        update(event);
        if (event.getPresentation().isEnabled()) AnAction.this.actionPerformed(event);
      }
    });
  }

  public void update(AnActionEvent e) {
  }

  public abstract void actionPerformed(AnActionEvent e);

  public ActionUpdateThread getActionUpdateThread() {
    return ActionUpdateThread.BGT;
  }
}
