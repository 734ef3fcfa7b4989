// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi.keymap;

import com.intellij.openapi.actionSystem.ShortcutSet;

import javax.swing.KeyStroke;
import java.awt.event.KeyEvent;

public final class KeymapUtil {
  /** The first key stroke of the set as a user reads it, e.g. Ctrl+Enter; empty for none. */
  public static String getFirstKeyboardShortcutText(ShortcutSet set) {
    if (set.getKeyStrokes().length == 0) return "";
    KeyStroke stroke = set.getKeyStrokes()[0];
    String modifiers = KeyEvent.getModifiersExText(stroke.getModifiers());
    return (modifiers.isEmpty() ? "" : modifiers + "+") + KeyEvent.getKeyText(stroke.getKeyCode());
  }
}
