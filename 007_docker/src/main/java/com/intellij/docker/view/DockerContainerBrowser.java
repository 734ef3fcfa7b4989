package com.intellij.docker.view;

import com.intellij.docker.runtimes.DockerApplicationRuntime;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.project.Project;
import com.intellij.util.concurrency.EdtExecutorService;

import java.awt.BorderLayout;
import java.nio.charset.StandardCharsets;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

import org.jetbrains.annotations.NotNull;

/**
 * The files of a running container as a tree. A folder is listed with ls inside the container when
 * it is first expanded; the Refresh action lists the root again.
 */
public class DockerContainerBrowser extends JPanel implements Disposable {
  private static final String PLACE = "DockerContainerBrowser";

  private final DockerApplicationRuntime myRuntime;
  private final DefaultMutableTreeNode myRoot = new DefaultMutableTreeNode("/", true);
  private final DefaultTreeModel myModel = new DefaultTreeModel(myRoot, true);

  public DockerContainerBrowser(Project project, DockerApplicationRuntime runtime, ActionsSetter actionsSetter) {
    super(new BorderLayout());
    myRuntime = runtime;
    JTree tree = new JTree(myModel);
    tree.addTreeWillExpandListener(new TreeWillExpandListener() {
      @Override
      public void treeWillExpand(TreeExpansionEvent event) {
        DefaultMutableTreeNode folder = (DefaultMutableTreeNode)event.getPath().getLastPathComponent();
        if (folder.getChildCount() == 0) list(folder);
      }

      @Override
      public void treeWillCollapse(TreeExpansionEvent event) {
      }
    });
    add(new JScrollPane(tree), BorderLayout.CENTER);
    actionsSetter.setActions(new DefaultActionGroup(new AnAction("Refresh") {
      @Override
      public void actionPerformed(@NotNull AnActionEvent e) {
        myRoot.removeAllChildren();
        list(myRoot);
      }
    }), PLACE, tree);
    list(myRoot);
  }

  /**
   * ls -p marks folders with a trailing slash; they become nodes that can be expanded.
   */
  private void list(DefaultMutableTreeNode folder) {
    myRuntime.captureExecOutput(new String[]{"ls", "-1Ap", pathOf(folder)}, false)
      .thenAcceptAsync(output -> {
        for (String name : new String(output, StandardCharsets.UTF_8).split("\n")) {
          if (name.isEmpty()) continue;
          boolean isFolder = name.endsWith("/");
          folder.add(new DefaultMutableTreeNode(isFolder ? name.substring(0, name.length() - 1) : name, isFolder));
        }
        myModel.nodeStructureChanged(folder);
      }, EdtExecutorService.getInstance())
      .exceptionally(myRuntime::reportError);
  }

  private static String pathOf(DefaultMutableTreeNode node) {
    StringBuilder path = new StringBuilder();
    for (TreeNode next : node.getPath()) {
      if (next != node.getRoot()) path.append('/').append(((DefaultMutableTreeNode)next).getUserObject());
    }
    return path.length() == 0 ? "/" : path.toString();
  }

  @Override
  public void dispose() {
  }

  /**
   * Gives the tab that holds the browser its toolbar actions.
   */
  @FunctionalInterface
  public interface ActionsSetter {
    void setActions(ActionGroup actions, String place, JComponent contextComponent);
  }
}
