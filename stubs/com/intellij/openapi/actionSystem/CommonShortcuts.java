// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi.actionSystem;

import javax.swing.KeyStroke;

public final class CommonShortcuts {
  public static final ShortcutSet CTRL_ENTER = new CustomShortcutSet(KeyStroke.getKeyStroke("ctrl ENTER"));
}
