// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.ui.awt;

import java.awt.event.MouseEvent;

public class RelativePoint {
  public RelativePoint(MouseEvent event) {
  }
}
