/*
 * Pushes the selected image: a dialog pre-filled with the image's repo tags edits a repository
 * model, and on confirmation the runtime pushes using that model.
 */
package com.intellij.docker.action;

import com.intellij.docker.runtimes.DockerApplicationRuntime;
import com.intellij.docker.registry.DockerRepositoryModel;
import com.intellij.docker.registry.PushImageConfigurable;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.remoteServer.impl.runtime.ui.ServersToolWindowContent;
import com.intellij.remoteServer.impl.runtime.ui.tree.DeploymentNode;

import org.jetbrains.annotations.NotNull;

public class PushImageAction extends ImageActionBase {
  public PushImageAction() {
    super(
      "Push image",
      "Push selected image to repository",
      AllIcons.Actions.Export);
  }

  @Override
  protected void doActionPerformed(@NotNull ServersToolWindowContent content,
                                   AnActionEvent e,
                                   DeploymentNode node) {
    DockerApplicationRuntime deployment = (DockerApplicationRuntime)getApplicationRuntime(node);
    // A node without a runtime offers nothing to push.
    if (deployment == null) return;

    final DockerRepositoryModel model = new DockerRepositoryModel();
    // The image's repo tags are offered to the dialog as a list to choose from.
    final PushImageConfigurable configurable = new PushImageConfigurable(model, java.util.Arrays.asList(deployment.getImageRepoTags()));
    // Cancelling the dialog returns false and skips the push; the model is read only after
    // confirmation.
    if (!ShowSettingsUtil.getInstance().editConfigurable(content.getProject(), configurable)) return;

    deployment.pushImage(model);
  }
}
