// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.util.ui;

import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

public final class JBUI {
  public static final class Borders {
    public static Border empty() {
      return new EmptyBorder(0, 0, 0, 0);
    }

    public static Border emptyBottom(int bottom) {
      return new EmptyBorder(0, 0, bottom, 0);
    }

    public static Border emptyRight(int right) {
      return new EmptyBorder(0, 0, 0, right);
    }
  }
}
