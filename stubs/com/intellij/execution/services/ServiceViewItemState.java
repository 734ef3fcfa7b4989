// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.execution.services;

/** How the Services view shows an item when it asks for its presentation: selected, expanded, focused. */
public final class ServiceViewItemState {
  public final boolean selected;
  public final boolean expanded;
  public final boolean focused;

  public ServiceViewItemState(boolean selected, boolean expanded, boolean focused) {
    this.selected = selected;
    this.expanded = expanded;
    this.focused = focused;
  }
}
