// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.internal.statistic.eventLog.events;

import com.intellij.internal.statistic.beans.MetricEvent;
import com.intellij.internal.statistic.eventLog.EventLogGroup;

import java.util.Map;

/** An event of a group with one datum. */
public class EventId1<T> {
  private final EventLogGroup myGroup;
  private final String myEventId;
  private final EventField<T> myField;

  public EventId1(EventLogGroup group, String eventId, EventField<T> field) {
    myGroup = group;
    myEventId = eventId;
    myField = field;
  }

  public MetricEvent metric(T value) {
    Object data = myField instanceof StringEventField stringField ? stringField.validate((String)value) : value;
    return new MetricEvent(myGroup.getId(), myEventId, Map.of(myField.getName(), data));
  }
}
