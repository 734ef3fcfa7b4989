/*
 * Checks each content root of a project for .devcontainer/devcontainer.json and reports at most
 * one config.exists metric from the devcontainers group.
 */
package com.intellij.docker.settings

import com.intellij.internal.statistic.beans.MetricEvent
import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.service.fus.collectors.ProjectUsagesCollector
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectRootManager

class DevcontainersUsagesCollector : ProjectUsagesCollector() {
  override fun getGroup(): EventLogGroup = DEVCONTAINERS_GROUP

  override fun getMetrics(project: Project): Set<MetricEvent> {
    // The loop returns at the first root that has the file, so several matching roots still give
    // one metric. A root missing the folder yields null through the safe call.
    for (contentRoot in ProjectRootManager.getInstance(project).contentRoots) {
      val file = contentRoot.findChild(DOT_DEVCONTAINER)?.findChild(DEVCONTAINER_JSON)
      if (file != null) {
        return setOf(DEVCONTAINER_CONFIG_EXISTS.metric())
      }
    }
    return emptySet()
  }
}
