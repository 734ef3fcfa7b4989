/*
 * Registers the Docker target type under the id "docker" and supplies what the target framework
 * asks for: a default configuration, a serializer, a settings UI, wizard steps and an environment
 * factory. The configuration object is its own serializer. Every wizard step shares one
 * DockerTargetWizardModel built around the configuration being edited. createEnvironmentFactory
 * resolves the server and then finds the image by tag. It wraps both runtimes in a
 * DockerEnvironmentFactory and throws ExecutionException if either lookup fails.
 */
package com.intellij.docker.remote.run.target.configuration

import com.intellij.docker.remote.run.runtime.RemoteDockerApplicationRuntime
import com.intellij.docker.remote.run.runtime.RemoteDockerRuntime
import com.intellij.docker.remote.run.target.DockerEnvironmentFactory
import com.intellij.docker.remote.run.target.configuration.wizard.ConfigureLanguageStep
import com.intellij.docker.remote.run.target.configuration.wizard.DockerTargetBuildImageStep
import com.intellij.docker.remote.run.target.configuration.wizard.DockerTargetMainStep
import com.intellij.docker.remote.run.target.configuration.wizard.DockerTargetPullImageStep
import com.intellij.docker.remote.run.target.configuration.wizard.DockerTargetWizardModel
import com.intellij.execution.ExecutionException
import com.intellij.execution.target.LanguageRuntimeType
import com.intellij.execution.target.TargetEnvironmentFactory
import com.intellij.execution.target.TargetEnvironmentType
import com.intellij.ide.wizard.AbstractWizardStepEx
import com.intellij.openapi.project.Project
import icons.DockerIcons
import javax.swing.Icon

class DockerTargetType : TargetEnvironmentType<DockerTargetEnvironmentConfiguration>(TYPE_ID) {
  companion object {
    @JvmStatic
    val TYPE_ID = "docker"
  }

  override val displayName: String = "Docker"
  override val icon: Icon = DockerIcons.Docker

  override fun createDefaultConfig() = DockerTargetEnvironmentConfiguration()

  /**
   * The config itself is returned because it implements PersistentStateComponent, and its getState
   * and loadState do the persisting.
   */
  override fun createSerializer(config: DockerTargetEnvironmentConfiguration) = config

  override fun createConfigurable(project: Project, config: DockerTargetEnvironmentConfiguration): DockerTargetConfigurable {
    return DockerTargetConfigurable(project, config)
  }

  /**
   * The new wizard is offered for every project and for any runtime type, null included.
   */
  override fun providesNewWizard(project: Project, runtimeType: LanguageRuntimeType<*>?): Boolean = true

  override fun createStepsForNewWizard(
    project: Project,
    configToConfigure: DockerTargetEnvironmentConfiguration,
    runtimeType: LanguageRuntimeType<*>?,
  ): List<AbstractWizardStepEx>? {
    // A single model is passed to each step, so all steps edit the same configuration and see the
    // same runtime type.
    val model = DockerTargetWizardModel(project, configToConfigure, runtimeType)
    // listOfNotNull drops the language step when runtimeType is null, giving three steps instead
    // of four.
    return listOfNotNull(
      DockerTargetMainStep(model),
      DockerTargetBuildImageStep(model),
      DockerTargetPullImageStep(model),
      if (runtimeType != null) ConfigureLanguageStep(model) else null,
    )
  }

  override fun createEnvironmentFactory(project: Project,
                                        config: DockerTargetEnvironmentConfiguration): TargetEnvironmentFactory {
    // Because dockerServer falls back to the first Docker server, this throws only when no Docker
    // server is configured, and the message then shows the stored name, which may be null.
    val dockerConfiguration = config.dockerServer?.configuration
                       ?: throw ExecutionException("Can't find docker server ${config.values.dockerServerName}")

    val runtime = RemoteDockerRuntime.create(dockerConfiguration, project)
    val imageTag = config.values.imageTag

    // The image is looked up by the stored tag, and a null result stops creation with an
    // ExecutionException.
    val image = runtime.findImageByName(imageTag)
                ?: throw ExecutionException("Can't find image: $imageTag")

    val imageRuntime = RemoteDockerApplicationRuntime.create(runtime, image)
    return DockerEnvironmentFactory(runtime, imageRuntime, config)
  }
}
