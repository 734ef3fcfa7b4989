// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.ui.table;

import javax.swing.JTable;

public class JBTable extends JTable {
  public JBTable() {
  }
}
