/*
 * Declares the immediate logging tab for the build log, passing its console name, false and a
 * localized title.
 */
package com.intellij.docker.view.details

import com.intellij.docker.i18n.DockerBundle
import org.jetbrains.annotations.Nls

internal class DockerBuildLogTab(tabManager: ITabManager) :
  LoggingHandlerTab.Immediate(tabManager, BUILD_TIME_TTY_CONSOLE, false, TITLE) {

  companion object {
    const val BUILD_TIME_TTY_CONSOLE = "Build Log"

    @Nls
    val TITLE: String = DockerBundle.message("DockerBuildLogTab.title")
  }

}
