// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.internal.statistic.eventLog.events;

import java.util.List;

public final class EventFields {
  private EventFields() {
  }

  public static StringEventField String(String name, List<String> allowedValues) {
    return new StringEventField(name, allowedValues);
  }
}
