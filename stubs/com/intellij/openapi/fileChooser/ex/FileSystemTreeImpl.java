// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi.fileChooser.ex;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.fileChooser.tree.FileTreeModel;
import com.intellij.openapi.project.Project;
import com.intellij.ui.tree.AsyncTreeModel;
import com.intellij.ui.treeStructure.Tree;

import javax.swing.JTree;

/** A tree of the files the descriptor shows; a subclass may build the model through the two factory methods. */
public class FileSystemTreeImpl implements Disposable {
  private final Tree myTree = new Tree();

  public FileSystemTreeImpl(Project project, FileChooserDescriptor descriptor) {
    FileTreeModel model = createFileTreeModel(descriptor, myTree);
    myTree.setModel(useNewAsyncModel() ? createAsyncTreeModel(model) : model);
    myTree.setRootVisible(false);
    myTree.setShowsRootHandles(true);
  }

  protected boolean useNewAsyncModel() {
    return false;
  }

  protected FileTreeModel createFileTreeModel(FileChooserDescriptor descriptor, Tree tree) {
    return new FileTreeModel(descriptor, null);
  }

  protected AsyncTreeModel createAsyncTreeModel(FileTreeModel fileTreeModel) {
    return new AsyncTreeModel(fileTreeModel, true, this);
  }

  public JTree getTree() {
    return myTree;
  }

  @Override
  public void dispose() {
  }
}
