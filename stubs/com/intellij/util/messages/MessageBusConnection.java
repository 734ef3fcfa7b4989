// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.util.messages;

import com.intellij.openapi.Disposable;

import java.util.ArrayList;
import java.util.List;

public class MessageBusConnection implements Disposable {
  private final MessageBus myBus;
  private final List<Object[]> mySubscriptions = new ArrayList<>();

  MessageBusConnection(MessageBus bus) {
    myBus = bus;
  }

  public synchronized <L> void subscribe(Topic<L> topic, L handler) {
    myBus.subscribers(topic).add(handler);
    mySubscriptions.add(new Object[]{topic, handler});
  }

  public synchronized void disconnect() {
    for (Object[] subscription : mySubscriptions) {
      myBus.subscribers((Topic<?>)subscription[0]).remove(subscription[1]);
    }
    mySubscriptions.clear();
  }

  @Override
  public void dispose() {
    disconnect();
  }
}
