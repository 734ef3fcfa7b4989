/*
 * Chooses a Docker tree filter from extensions registered under an extension point: getInstance
 * checks the registered proxies in list order and returns the filter of the first one whose
 * isEnabled is true.
 */
package com.intellij.docker.splitApi

import com.intellij.docker.view.DockerTreeFilterInterface
import com.intellij.openapi.extensions.ExtensionPointName
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
interface DockerTreeFilterProxy {

  fun isEnabled(): Boolean

  fun getTreeFilter(): DockerTreeFilterInterface

  companion object {
    fun getInstance(): DockerTreeFilterInterface {
      val enabledProxy = EP_NAME.extensionList.firstOrNull { it.isEnabled() }
      // An empty extension list, or one with no enabled proxy, ends in IllegalStateException
      // rather than a null filter.
      return enabledProxy?.getTreeFilter() ?: throw IllegalStateException("No proxy is registered for DockerTreeFilterProxy extension point")
    }

    private val EP_NAME: ExtensionPointName<DockerTreeFilterProxy> = ExtensionPointName.create<DockerTreeFilterProxy>("com.intellij.docker.treeFilterProxy")
  }
}
