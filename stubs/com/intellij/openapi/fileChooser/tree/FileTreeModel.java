// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi.fileChooser.tree;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.newvfs.BulkFileListener;
import com.intellij.openapi.vfs.newvfs.events.VFileEvent;
import com.intellij.util.messages.MessageBusConnection;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The descriptor's roots and their children, under an invisible root; folders only unless files can be chosen. A folder
 * whose children the file system's refresh changed (VFS_CHANGES) is shown anew.
 */
public class FileTreeModel implements TreeModel, Disposable {
  private final Object myRoot = new Object();
  private final FileChooserDescriptor myDescriptor;
  private final List<TreeModelListener> myListeners = new ArrayList<>();
  private final MessageBusConnection myConnection = ApplicationManager.getApplication().getMessageBus().connect();

  public FileTreeModel(FileChooserDescriptor descriptor, Object refresher) {
    myDescriptor = descriptor;
    myConnection.subscribe(VirtualFileManager.VFS_CHANGES, new BulkFileListener() {
      @Override
      public void after(List<? extends VFileEvent> events) {
        Set<VirtualFile> folders = new LinkedHashSet<>();
        for (VFileEvent event : events) {
          if (event.getFile().getParent() != null) folders.add(event.getFile().getParent());
        }
        for (VirtualFile folder : folders) {
          TreePath path = getTreePath(folder);
          if (path == null) continue;
          TreeModelEvent changed = new TreeModelEvent(FileTreeModel.this, path);
          for (TreeModelListener listener : new ArrayList<>(myListeners)) listener.treeStructureChanged(changed);
        }
      }
    });
  }

  private List<?> children(Object parent) {
    if (parent == myRoot) return myDescriptor.getRoots();
    if (!(parent instanceof VirtualFile file) || !file.isDirectory()) return List.of();
    // Children come in the order the file lists them, hidden ones included, and the descriptor's
    // file filter is not asked, whereas IntelliJ's model sorts them and keeps only those the
    // descriptor makes visible.
    return Arrays.stream(file.getChildren()).filter(f -> f.isDirectory() || myDescriptor.isChooseFiles()).toList();
  }

  /** The path of the file's row: the invisible root, the descriptor's root it is under, the folders down to it; null if none. */
  public TreePath getTreePath(VirtualFile file) {
    List<Object> path = new ArrayList<>();
    for (VirtualFile next = file; next != null; next = next.getParent()) {
      path.add(0, next);
      if (myDescriptor.getRoots().contains(next)) {
        path.add(0, myRoot);
        return new TreePath(path.toArray());
      }
    }
    return null;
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
    myListeners.add(l);
  }

  @Override
  public void removeTreeModelListener(TreeModelListener l) {
    myListeners.remove(l);
  }

  @Override
  public void dispose() {
    myConnection.disconnect();
  }
}
