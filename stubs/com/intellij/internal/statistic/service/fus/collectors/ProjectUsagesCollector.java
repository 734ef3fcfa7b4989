// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.internal.statistic.service.fus.collectors;

import com.intellij.internal.statistic.beans.MetricEvent;
import com.intellij.internal.statistic.eventLog.EventLogGroup;
import com.intellij.openapi.project.Project;

import java.util.Set;

/** Reports the state of a project as usage events, when the IDE collects them (the host's statistics command). */
public abstract class ProjectUsagesCollector {
  public abstract EventLogGroup getGroup();

  public abstract Set<MetricEvent> getMetrics(Project project);
}
