// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi.fileChooser.ex;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.fileChooser.tree.FileTreeModel;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.tree.AsyncTreeModel;
import com.intellij.ui.treeStructure.Tree;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;
import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

/**
 * A tree of the files the descriptor shows, each by its name; a subclass may build the model through the two factory
 * methods.
 */
public class FileSystemTreeImpl implements Disposable {
  private final Tree myTree = new Tree();
  private final FileTreeModel myModel;

  public FileSystemTreeImpl(Project project, FileChooserDescriptor descriptor) {
    myModel = createFileTreeModel(descriptor, myTree);
    myTree.setModel(useNewAsyncModel() ? createAsyncTreeModel(myModel) : myModel);
    myTree.setRootVisible(false);
    myTree.setShowsRootHandles(true);
    myTree.setCellRenderer(new DefaultTreeCellRenderer() {
      @Override
      public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row,
                                                    boolean hasFocus) {
        // Only the file's name is drawn here, unlike IntelliJ's file tree, which also draws each
        // file's icon.
        return super.getTreeCellRendererComponent(tree, value instanceof VirtualFile file ? file.getName() : value, selected, expanded, leaf,
                                                  row, hasFocus);
      }
    });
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

  public VirtualFile[] getSelectedFiles() {
    List<VirtualFile> files = new ArrayList<>();
    TreePath[] paths = myTree.getSelectionPaths();
    if (paths != null) {
      for (TreePath path : paths) {
        if (path.getLastPathComponent() instanceof VirtualFile file) files.add(file);
      }
    }
    return files.toArray(new VirtualFile[0]);
  }

  /** Expands the file's row (it is one of the roots, or under one), then runs onDone. */
  public void expand(VirtualFile file, Runnable onDone) {
    // This stub expands at once and runs onDone right away, even when the file is under no root,
    // while IntelliJ expands in the background and runs onDone once that is done.
    TreePath path = myModel.getTreePath(file);
    if (path != null) myTree.expandPath(path);
    if (onDone != null) onDone.run();
  }

  @Override
  public void dispose() {
    Disposer.dispose(myModel);
  }
}
