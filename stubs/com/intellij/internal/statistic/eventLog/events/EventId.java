// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.internal.statistic.eventLog.events;

import com.intellij.internal.statistic.beans.MetricEvent;
import com.intellij.internal.statistic.eventLog.EventLogGroup;

import java.util.Map;

/** An event of a group with no data. */
public class EventId {
  private final EventLogGroup myGroup;
  private final String myEventId;

  public EventId(EventLogGroup group, String eventId) {
    myGroup = group;
    myEventId = eventId;
  }

  public MetricEvent metric() {
    return new MetricEvent(myGroup.getId(), myEventId, Map.of());
  }
}
