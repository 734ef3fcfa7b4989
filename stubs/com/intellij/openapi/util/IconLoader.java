// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi.util;

import javax.swing.Icon;
import java.awt.Component;
import java.awt.Graphics;

/** Icons are blank placeholders of the usual 16x16 size. */
public final class IconLoader {
  public static Icon getIcon(String path, Class<?> aClass) {
    return new Icon() {
      @Override
      public void paintIcon(Component c, Graphics g, int x, int y) { }

      @Override
      public int getIconWidth() { return 16; }

      @Override
      public int getIconHeight() { return 16; }

      @Override
      public String toString() { return path; }
    };
  }
}
