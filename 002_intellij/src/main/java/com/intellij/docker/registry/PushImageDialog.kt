package com.intellij.docker.registry

import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.Project

/**
 * The push dialog of the image named by its tags, joined by ", ": the registry, repository and tag
 * to push to, or null when the user cancels it.
 */
fun showPushImageDialog(imageName: String, project: Project): DockerRepositoryModel? {
  val model = DockerRepositoryModel()
  val configurable = PushImageConfigurable(model, imageName.split(", "))
  return if (ShowSettingsUtil.getInstance().editConfigurable(project, configurable)) model else null
}
