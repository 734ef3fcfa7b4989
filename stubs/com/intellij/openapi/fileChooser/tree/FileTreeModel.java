// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi.fileChooser.tree;

import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.vfs.VirtualFile;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import java.util.Arrays;
import java.util.List;

/** The descriptor's roots and their children, under an invisible root; folders only unless files can be chosen. */
public class FileTreeModel implements TreeModel {
  private final Object myRoot = new Object();
  private final FileChooserDescriptor myDescriptor;

  public FileTreeModel(FileChooserDescriptor descriptor, Object refresher) {
    myDescriptor = descriptor;
  }

  private List<?> children(Object parent) {
    if (parent == myRoot) return myDescriptor.getRoots();
    if (!(parent instanceof VirtualFile file) || !file.isDirectory()) return List.of();
    return Arrays.stream(file.getChildren()).filter(f -> f.isDirectory() || myDescriptor.isChooseFiles()).toList();
  }

  @Override
  public Object getRoot() {
    return myRoot;
  }

  @Override
  public Object getChild(Object parent, int index) {
    return children(parent).get(index);
  }

  @Override
  public int getChildCount(Object parent) {
    return children(parent).size();
  }

  @Override
  public boolean isLeaf(Object node) {
    return node != myRoot && !(node instanceof VirtualFile file && file.isDirectory());
  }

  @Override
  public void valueForPathChanged(TreePath path, Object newValue) {
  }

  @Override
  public int getIndexOfChild(Object parent, Object child) {
    return children(parent).indexOf(child);
  }

  @Override
  public void addTreeModelListener(TreeModelListener l) {
  }

  @Override
  public void removeTreeModelListener(TreeModelListener l) {
  }
}
