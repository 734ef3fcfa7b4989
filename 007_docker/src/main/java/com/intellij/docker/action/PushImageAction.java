/*
 * Pushes a Docker image from the UI by finding the selected Docker application runtime, showing a
 * dialog built from a fresh repository model and the image's repo tags, then asking the runtime to
 * push using that model.
 */
package com.intellij.docker.action;

import com.intellij.docker.registry.DockerRepositoryModel;
import com.intellij.docker.registry.PushImageConfigurable;
import com.intellij.docker.runtimes.DockerApplicationRuntime;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.Project;
import com.intellij.remoteServer.util.ApplicationActionUtils;

import org.jetbrains.annotations.NotNull;

public class PushImageAction extends ImageActionBase {
  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    Project project = e.getProject();
    if (project == null) return;
    final DockerApplicationRuntime applicationRuntime =
            ApplicationActionUtils.getApplicationRuntime(e, DockerApplicationRuntime.class);
    // Without a project or a selected Docker runtime, the action does nothing and shows no
    // message.
    if (applicationRuntime == null) return;
    // The same model instance goes to the dialog and then to pushImage, so what the dialog writes
    // into it decides the push target.
    DockerRepositoryModel model = new DockerRepositoryModel();
    final String[] imageRepoTags = applicationRuntime.getImageRepoTags();
    PushImageConfigurable base = new PushImageConfigurable(model, imageRepoTags);
    // editConfigurable returns false when the dialog is closed without confirming, so no push
    // happens.
    boolean canceled = !ShowSettingsUtil.getInstance().editConfigurable(project, base);
    if (canceled) {
      return;
    }
    applicationRuntime.pushImage(project, model);
  }
}
