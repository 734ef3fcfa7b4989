// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.util.messages;

public class Topic<L> {
  public enum BroadcastDirection { TO_CHILDREN, NONE, TO_PARENT, TO_DIRECT_CHILDREN }

  private final String myDisplayName;
  private final Class<L> myListenerClass;

  public Topic(Class<L> listenerClass) {
    this(listenerClass.getSimpleName(), listenerClass);
  }

  public Topic(String displayName, Class<L> listenerClass) {
    myDisplayName = displayName;
    myListenerClass = listenerClass;
  }

  /**
   * The direction is dropped here; the IDE's topic keeps it to broadcast over parent and child
   * buses.
   */
  public Topic(Class<L> listenerClass, BroadcastDirection direction) {
    this(listenerClass);
  }

  public Topic(String displayName, Class<L> listenerClass, BroadcastDirection direction) {
    this(displayName, listenerClass);
  }

  public static <L> Topic<L> create(String displayName, Class<L> listenerClass) {
    return new Topic<>(displayName, listenerClass);
  }

  public String getDisplayName() {
    return myDisplayName;
  }

  public Class<L> getListenerClass() {
    return myListenerClass;
  }

  @Override
  public String toString() {
    return myDisplayName;
  }
}
