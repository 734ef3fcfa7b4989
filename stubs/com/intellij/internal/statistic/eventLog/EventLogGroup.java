// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.internal.statistic.eventLog;

import com.intellij.internal.statistic.eventLog.events.EventField;
import com.intellij.internal.statistic.eventLog.events.EventId;
import com.intellij.internal.statistic.eventLog.events.EventId1;

/** A group of usage events under an id and a version; its events are registered on it. */
public class EventLogGroup {
  private final String myId;
  private final int myVersion;

  public EventLogGroup(String id, int version) {
    myId = id;
    myVersion = version;
  }

  public String getId() {
    return myId;
  }

  public int getVersion() {
    return myVersion;
  }

  public EventId registerEvent(String eventId) {
    return new EventId(this, eventId);
  }

  public <T> EventId1<T> registerEvent(String eventId, EventField<T> field) {
    return new EventId1<>(this, eventId, field);
  }
}
