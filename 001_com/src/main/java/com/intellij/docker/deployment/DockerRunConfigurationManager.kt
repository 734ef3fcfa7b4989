package com.intellij.docker.deployment

import com.intellij.docker.DockerCloudType
import com.intellij.docker.DockerRunLineMarkerProviderBase
import com.intellij.execution.RunManager
import com.intellij.execution.RunManagerListener
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.ServiceManager
import com.intellij.openapi.extensions.ExtensionPointListener
import com.intellij.openapi.extensions.PluginDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.openapi.vfs.newvfs.events.VFileMoveEvent
import com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent
import com.intellij.util.containers.MultiMap

class DockerRunConfigurationManager(private val project: Project) : Disposable {
  /**
   * Index from each non-blank path that a handler reports for a run config to the records (run
   * config plus the handler that reported it). Because it is a linked set, records that are equal
   * under Record.equals collapse into one per path, and insertion order is kept.
   */
  private val configurations: MultiMap<String, Record> = MultiMap.createLinkedSet()

  init {
    DockerRunConfigurationPathHandler.EP_NAME.addExtensionPointListener(object : ExtensionPointListener<DockerRunConfigurationPathHandler> {
      override fun extensionAdded(extension: DockerRunConfigurationPathHandler, pluginDescriptor: PluginDescriptor) {
        // When a handler is added, the whole index is rebuilt from every Docker run configuration
        // in the project, so existing configs also get the paths the new handler reports.
        configurations.clear()
        RunManager.getInstance(project)
          .getConfigurationSettingsList(DockerCloudType.getRunConfigurationType())
          .mapNotNull { DockerRunLineMarkerProviderBase.DockerRunConfig.wrapIfDocker(it) }
          .forEach { registerRunConfig(it) }
      }

      override fun extensionRemoved(extension: DockerRunConfigurationPathHandler, pluginDescriptor: PluginDescriptor) {
        // Only records produced by the removed handler are dropped; other handlers' records under
        // the same paths stay.
        val iterator = configurations.values().iterator()

        while (iterator.hasNext()) {
          val nextRecord = iterator.next()

          if (nextRecord.pathHandler == extension) {
            iterator.remove()
          }
        }
      }
    }, this)
  }

  override fun dispose() {
    configurations.clear()
  }

  /**
   * Records under the old path are taken out, each handler rewrites that path inside its run
   * config, and the config is then re-indexed under that handler's current paths. For example, a
   * config pointing at a/Dockerfile that moves to b/Dockerfile ends up keyed under b/Dockerfile.
   */
  private fun handleRename(oldPath: String, newPath: String) {
    configurations.remove(oldPath)?.forEach {
      it.pathHandler.replacePath(project, it.runConfig, oldPath, newPath)
      registerPath(it.runConfig, it.pathHandler)
    }
  }

  private fun refresh(dockerRunConfig: DockerRunConfig) {
    // Unregistering first drops keys for paths the config no longer reports; registering alone
    // would leave them behind.
    unregisterRunConfig(dockerRunConfig)
    registerRunConfig(dockerRunConfig)
  }

  private fun unregisterRunConfig(dockerRunConfig: DockerRunConfig) {
    configurations.values().removeIf { it.runConfig == dockerRunConfig }
  }

  private fun registerRunConfig(dockerRunConfig: DockerRunConfig) {
    // Every registered handler is asked, so one config can be indexed under several paths by
    // several handlers.
    DockerRunConfigurationPathHandler.EP_NAME.extensions.forEach { registerPath(dockerRunConfig, it) }
  }

  private fun registerPath(dockerRunConfig: DockerRunConfig, pathHandler: DockerRunConfigurationPathHandler) {
    // Blank paths are skipped so they never become keys.
    pathHandler.getPaths(project, dockerRunConfig)
      .filter { !it.isBlank() }
      .forEach { configurations.putValue(it, Record(dockerRunConfig, pathHandler)) }
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): DockerRunConfigurationManager {
      return ServiceManager.getService(project, DockerRunConfigurationManager::class.java)
    }

    @JvmStatic
    fun allInstances(): List<DockerRunConfigurationManager> {
      // File events are not tied to one project, so renames are fanned out to the manager of each
      // open project.
      return ProjectManager.getInstance().openProjects.map { getInstance(it) }
    }
  }

  /**
   * Identity is the handler plus the run config's deployment, not the run config object, so a path
   * holds one record per handler and deployment.
   */
  private class Record(val runConfig: DockerRunConfig, val pathHandler: DockerRunConfigurationPathHandler) {
    override fun hashCode(): Int {
      // Built from the same two parts that equals compares, which keeps hashing consistent with
      // equality.
      return pathHandler.hashCode() + 13 * runConfig.deployment.hashCode()
    }

    override fun equals(other: Any?): Boolean {
      return other === this ||
        (other is Record &&
         other.pathHandler == pathHandler &&
         other.runConfig.deployment == runConfig.deployment)
    }
  }

  internal class VfsListener : BulkFileListener {
    override fun after(events: MutableList<out VFileEvent>) {
      // Only property changes that are renames are handled; other property changes are ignored.
      events
        .filterIsInstance(VFilePropertyChangeEvent::class.java)
        .filter { it.isRename }
        .forEach { handleRename(it.oldPath, it.newPath) }

      // moved files are rebound the same way as renamed ones
      events.filterIsInstance(VFileMoveEvent::class.java).forEach { handleRename(it.oldPath, it.newPath) }
    }

    private fun handleRename(oldPath: String, newPath: String) {
      // Events whose old and new paths are equal would remove and re-add the same key, so they are
      // skipped.
      if (oldPath != newPath) {
        allInstances().forEach { it.handleRename(oldPath, newPath) }
      }
    }
  }

  class RunManagerListenerImpl : RunManagerListener {
    override fun runConfigurationChanged(settings: RunnerAndConfigurationSettings) {
      // Settings that are not Docker configs wrap to null and are ignored; changed ones are fully
      // re-indexed because their paths may differ.
      settings.asDockerRunConfig()?.let { getManager(settings).refresh(it) }
    }

    override fun runConfigurationAdded(settings: RunnerAndConfigurationSettings) {
      settings.asDockerRunConfig()?.let { getManager(settings).registerRunConfig(it) }
    }

    override fun runConfigurationRemoved(settings: RunnerAndConfigurationSettings) {
      settings.asDockerRunConfig()?.let { getManager(settings).unregisterRunConfig(it) }
    }

    /**
     * The manager comes from the settings' own project, since this listener holds no project.
     */
    private fun getManager(settings: RunnerAndConfigurationSettings) = getInstance(settings.configuration.project)

    companion object {
      private fun RunnerAndConfigurationSettings.asDockerRunConfig(): DockerRunConfig? {
        return DockerRunLineMarkerProviderBase.DockerRunConfig.wrapIfDocker(this)
      }
    }
  }
}
