/*
 * Holds the settings of a Docker execution target and persists them through
 * PersistentStateComponent. Every setting lives in one live `values` state object: getState hands
 * out a newly filled MyState, and loadState copies incoming data into `values` without replacing
 * it. The Docker server is stored only by name and is looked up again through RemoteServersManager
 * each time it is read. Nested state classes group the image build options and the container run
 * options.
 */
package com.intellij.docker.remote.run.target.configuration

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.DockerCloudType
import com.intellij.execution.target.TargetEnvironmentConfiguration
import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.StoredPropertyBase
import com.intellij.remoteServer.configuration.RemoteServer
import com.intellij.remoteServer.configuration.RemoteServersManager

class DockerTargetEnvironmentConfiguration :
  TargetEnvironmentConfiguration(DockerTargetType.TYPE_ID),
    PersistentStateComponent<DockerTargetEnvironmentConfiguration.MyState> {
  /**
   * A val, so callers that hold this reference keep seeing current data after loadState copies
   * into it.
   */
  val values = MyState()

  // Falls back to any configured Docker server when the named one is missing
  var dockerServer: RemoteServer<DockerCloudConfiguration>?
    get() {
      values.dockerServerName?.let {
        return RemoteServersManager.getInstance().findByName(it, DockerCloudType.getInstance())
               ?: anyDockerServer()
      }
      // With no stored name, the first Docker server is used, or null when none is configured.
      return anyDockerServer()
    }
    set(value) {
      // Assigning null clears the name, so later reads fall back to the first available server.
      values.dockerServerName = value?.name
    }

  override fun getState(): MyState {
    // A new MyState is filled from values, so the object handed out is not the live instance.
    val result = MyState()
    result.copyFrom(values)
    return result
  }

  override fun loadState(state: MyState) {
    values.copyFrom(state)
  }

  companion object {
    fun anyDockerServer(): RemoteServer<DockerCloudConfiguration>? {
      // The order that getServers returns decides which server is the fallback.
      return RemoteServersManager.getInstance().getServers(DockerCloudType.getInstance()).firstOrNull()
    }
  }

  open class MyStateBase : BaseState() {
    // A value equal to the default is treated as default and not stored
    protected fun notNullString(defaultValue: String = ""): StoredPropertyBase<String> {
      return property(defaultValue) { it!! == defaultValue }
    }
  }

  class BuildImageConfig : MyStateBase() {
    var dockerFile: String by notNullString()
    var contextFolder: String by notNullString()
    var buildCliOptions: String by notNullString()
    var buildArgs: String by notNullString()
    var rebuildEveryTime: Boolean by property(true)
  }

  class ContainerConfig : MyStateBase() {
    /**
     * Runs default to Docker's --rm option, which stays out of stored state while it is unchanged.
     */
    var runCliOptions: String by notNullString("--rm")
  }

  class MyState : MyStateBase() {
    /**
     * The only nullable field; null means no server was chosen.
     */
    var dockerServerName: String? by string()
    var imageTag: String by notNullString()
    var buildNotPull: Boolean by property(true)
    var buildImageConfig: BuildImageConfig by property(BuildImageConfig())
    var containerConfig: ContainerConfig by property(ContainerConfig())
  }
}
