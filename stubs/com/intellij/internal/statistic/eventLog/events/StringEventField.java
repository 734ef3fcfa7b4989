// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.internal.statistic.eventLog.events;

import java.util.List;

/** A string datum that takes one of its allowed values; another value is reported as "third.party". */
public class StringEventField extends EventField<String> {
  private final String myName;
  private final List<String> myAllowedValues;

  public StringEventField(String name, List<String> allowedValues) {
    myName = name;
    myAllowedValues = allowedValues;
  }

  @Override
  public String getName() {
    return myName;
  }

  public String validate(String value) {
    return myAllowedValues.contains(value) ? value : "third.party";
  }
}
