/*
 * A FileSystemTreeImpl subclass whose useNewAsyncModel always returns true. Its file tree model is
 * built from the descriptor alone and wrapped in an AsyncTreeModel that receives this tree as its
 * last argument.
 */
package com.intellij.docker.view;

import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.fileChooser.ex.FileSystemTreeImpl;
import com.intellij.openapi.fileChooser.tree.FileTreeModel;
import com.intellij.openapi.project.Project;
import com.intellij.ui.tree.AsyncTreeModel;
import com.intellij.ui.treeStructure.Tree;

import org.jetbrains.annotations.NotNull;

public class DockerFileSystemTree extends FileSystemTreeImpl {
  public DockerFileSystemTree(@NotNull Project project, @NotNull FileChooserDescriptor descriptor) {
    super(project, descriptor);
  }

  protected boolean useNewAsyncModel() {
    return true;
  }

  @NotNull
  protected FileTreeModel createFileTreeModel(@NotNull FileChooserDescriptor descriptor, @NotNull Tree tree) {
    // The tree argument is not used; the model depends only on the descriptor, with null as its
    // second argument.
    final FileTreeModel model = new FileTreeModel(descriptor, null);

    return model;
  }

  @NotNull
  protected AsyncTreeModel createAsyncTreeModel(@NotNull FileTreeModel fileTreeModel) {
    final AsyncTreeModel asyncModel = new AsyncTreeModel(fileTreeModel, true, this);

    return asyncModel;
  }
}
