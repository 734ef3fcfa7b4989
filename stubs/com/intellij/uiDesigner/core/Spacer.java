// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.uiDesigner.core;

import javax.swing.JComponent;

/** An empty cell filler. */
public class Spacer extends JComponent {
  public Spacer() {
  }
}
