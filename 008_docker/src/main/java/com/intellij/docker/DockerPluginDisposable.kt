/*
 * Application-level service whose dispose does nothing; getInstance fetches it from the
 * application and hands it back typed only as a Disposable, so callers can register children under
 * it.
 */
package com.intellij.docker

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import kotlin.jvm.JvmStatic

@Service
class DockerPluginDisposable: Disposable {

  override fun dispose() {}

  companion object {

    @JvmStatic
    fun getInstance() = ApplicationManager.getApplication().getService(DockerPluginDisposable::class.java) as Disposable

  }

}
