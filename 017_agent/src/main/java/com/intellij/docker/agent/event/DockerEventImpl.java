/*
 * Wraps one docker-java event as a DockerEvent; its text form is the text form of the wrapped
 * event.
 */
package com.intellij.docker.agent.event;

import com.github.dockerjava.api.model.Event;
import com.intellij.docker.agent.events.DockerEvent;

public class DockerEventImpl implements DockerEvent {
  private final Event myEvent;

  public DockerEventImpl(Event event) {
    myEvent = event;
  }

  @Override
  public String toString() {
    return myEvent.toString();
  }
}
