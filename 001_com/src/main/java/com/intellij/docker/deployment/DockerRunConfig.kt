/*
 * Wraps a deploy-to-server run configuration in a Docker-specific view, but only when it targets
 * the Docker cloud type and has a Docker singleton deployment source and a Docker deployment
 * configuration. The companion's wrapImpl overloads do these checks, then pass the three typed
 * pieces to a caller-supplied factory, and return null if any check fails. The protected
 * constructor leaves construction to subclasses.
 */
package com.intellij.docker.deployment

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.DockerCloudType
import com.intellij.docker.DockerDeploymentConfiguration
import com.intellij.docker.deploymentSource.DockerSingletonDeploymentSourceType
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.remoteServer.impl.configuration.deployment.DeployToServerRunConfiguration

open class DockerRunConfig protected constructor(
  val runConfiguration: DeployToServerRunConfiguration<*, *>,
  val deployment: DockerDeploymentConfiguration,
  val sourceType: DockerSingletonDeploymentSourceType
) {
  /**
   * Because of type erasure this cast cannot fail at runtime; the generic arguments are assumed
   * from the Docker server type that wrapImpl checks.
   */
  @Suppress("UNCHECKED_CAST") val runConfigurationImpl: DeployToServerRunConfiguration<DockerCloudConfiguration, DockerDeploymentConfiguration> =
    runConfiguration as DeployToServerRunConfiguration<DockerCloudConfiguration, DockerDeploymentConfiguration>

  companion object {
    @JvmStatic
    fun <T : Any> wrapImpl(
      settings: RunnerAndConfigurationSettings,
      factory: (DeployToServerRunConfiguration<*, *>, DockerDeploymentConfiguration, DockerSingletonDeploymentSourceType) -> T?
    ): T? {
      // Settings whose configuration is not a deploy-to-server run configuration yield null, and
      // the factory is not called.
      return (settings.configuration as? DeployToServerRunConfiguration<*, *>)?.let { wrapImpl(it, factory) }
    }

    @JvmStatic
    fun <T : Any> wrapImpl(
      runConfig: DeployToServerRunConfiguration<*, *>,
      factory: (DeployToServerRunConfiguration<*, *>, DockerDeploymentConfiguration, DockerSingletonDeploymentSourceType) -> T?
    ): T? {
      // Compares against the singleton Docker cloud type, so any other server type returns null.
      if (runConfig.serverType != DockerCloudType.getInstance()) {
        return null
      }

      val deploymentSource = runConfig.deploymentSource
      // A null deployment source, or a source of any other type, returns null.
      val sourceType = deploymentSource?.type as? DockerSingletonDeploymentSourceType ?: return null
      val deploymentConfiguration = runConfig.deploymentConfiguration
      val deployment = deploymentConfiguration as? DockerDeploymentConfiguration ?: return null
      // The factory may itself return null, which is passed on unchanged.
      return factory(runConfig, deployment, sourceType)
    }
  }
}
