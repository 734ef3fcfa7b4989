/*
 * Deletes the selected images, one or several, after a yes/no confirmation; the confirmed
 * selection goes to the base class, and the per-node method asks each node's Docker runtime to
 * delete its image.
 */
package com.intellij.docker.action;

import com.intellij.docker.runtimes.DockerApplicationRuntime;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.remoteServer.impl.runtime.ui.ServersToolWindowContent;
import com.intellij.remoteServer.impl.runtime.ui.tree.DeploymentNode;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class DeleteImageAction extends ImageActionBase {
  public DeleteImageAction() {
    super("Delete image", "Delete the selected image(s)", AllIcons.General.Remove);
  }

  @Override
  protected boolean isMultiSelectionAllowed() {
    // Allows the action while several nodes are selected.
    return true;
  }

  @Override
  protected void doActionPerformed(@NotNull ServersToolWindowContent content, AnActionEvent e, List<DeploymentNode> selectedNodes) {
    int answer = Messages.showYesNoDialog((Project)null, "Are you sure to delete image(s)?", "Delete Image", Messages.getWarningIcon());
    // Any answer other than OK cancels the whole selection; no image is deleted.
    if (answer != Messages.OK) {
      return;
    }
    super.doActionPerformed(content, e, selectedNodes);
  }

  @Override
  protected void doActionPerformed(DeploymentNode node) {
    DockerApplicationRuntime applicationRuntime = (DockerApplicationRuntime)getApplicationRuntime(node);
    // A node without a runtime is skipped instead of stopping the rest of the selection.
    if (applicationRuntime != null) {
      applicationRuntime.deleteImage();
    }
  }
}
