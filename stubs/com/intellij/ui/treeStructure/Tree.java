// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.ui.treeStructure;

import javax.swing.JTree;

public class Tree extends JTree {
  public Tree() {
    super((javax.swing.tree.TreeModel)null);
  }
}
