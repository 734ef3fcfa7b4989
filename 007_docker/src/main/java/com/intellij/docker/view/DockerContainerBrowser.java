package com.intellij.docker.view;

import com.intellij.docker.runtimes.DockerApplicationRuntime;
import com.intellij.docker.vfs.DockerFileSystem;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataProvider;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.pom.Navigatable;
import com.intellij.util.EditSourceOnDoubleClickHandler;
import com.intellij.util.EditSourceOnEnterKeyHandler;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;

import org.jetbrains.annotations.NotNull;

/**
 * The files of a running container as the IDE's file tree shows them: the container's root, read through its
 * DockerFileSystem, in a DockerFileSystemTree. The Refresh action has the file system read the folders again; a file
 * opened (double-click, Enter) shows in the editor, read-only as the file system's files are.
 */
public class DockerContainerBrowser extends JPanel implements Disposable, DataProvider {
  private static final String PLACE = "DockerContainerBrowser";

  private final Project myProject;
  private final DockerFileSystem myFileSystem;
  private final DockerFileSystemTree myFileSystemTree;

  public DockerContainerBrowser(Project project, DockerApplicationRuntime runtime, ActionsSetter actionsSetter) {
    super(new BorderLayout());
    myProject = project;
    myFileSystem = new DockerFileSystem(runtime);
    VirtualFile root = myFileSystem.getRoot();
    FileChooserDescriptor descriptor = new FileChooserDescriptor(true, true, false, false, false, false);
    if (root != null) descriptor.setRoots(List.of(root));
    myFileSystemTree = new DockerFileSystemTree(project, descriptor);
    JTree tree = myFileSystemTree.getTree();
    EditSourceOnDoubleClickHandler.install(tree);
    EditSourceOnEnterKeyHandler.install(tree);
    add(new JScrollPane(tree), BorderLayout.CENTER);
    actionsSetter.setActions(new DefaultActionGroup(new AnAction("Refresh") {
      @Override
      public void actionPerformed(@NotNull AnActionEvent e) {
        myFileSystem.refresh(true);
      }
    }), PLACE, tree);
    if (root != null) myFileSystemTree.expand(root, null);
  }

  /**
   * The selected files (not folders) are what opening the selection navigates to.
   */
  @Override
  public Object getData(@NotNull String dataId) {
    if (CommonDataKeys.NAVIGATABLE_ARRAY.is(dataId)) {
      List<Navigatable> navigatables = new ArrayList<>();
      for (VirtualFile file : myFileSystemTree.getSelectedFiles()) {
        if (!file.isDirectory()) navigatables.add(new OpenFileDescriptor(myProject, file));
      }
      return navigatables.isEmpty() ? null : navigatables.toArray(new Navigatable[0]);
    }
    return null;
  }

  @Override
  public void dispose() {
    Disposer.dispose(myFileSystemTree);
  }

  /**
   * Gives the tab that holds the browser its toolbar actions.
   */
  @FunctionalInterface
  public interface ActionsSetter {
    void setActions(ActionGroup actions, String place, JComponent contextComponent);
  }
}
