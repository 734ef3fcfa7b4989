// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.internal.statistic.eventLog.events;

/** A named datum of an event. */
public abstract class EventField<T> {
  public abstract String getName();
}
