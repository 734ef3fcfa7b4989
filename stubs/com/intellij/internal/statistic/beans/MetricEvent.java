// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.internal.statistic.beans;

import java.util.Map;
import java.util.TreeMap;

/** One event a collector reports: its group, its id and its data. */
public final class MetricEvent {
  private final String myGroupId;
  private final String myEventId;
  private final Map<String, Object> myData;

  public MetricEvent(String groupId, String eventId, Map<String, Object> data) {
    myGroupId = groupId;
    myEventId = eventId;
    myData = data;
  }

  public String getEventId() {
    return myEventId;
  }

  public Map<String, Object> getData() {
    return myData;
  }

  @Override
  public String toString() {
    return myGroupId + " " + myEventId + (myData.isEmpty() ? "" : " " + new TreeMap<>(myData));
  }
}
