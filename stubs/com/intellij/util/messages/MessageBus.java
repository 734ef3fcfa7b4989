// Stand-in of the host IDE's API (not the IDE itself): one in-process bus, listeners called on the publishing thread.
package com.intellij.util.messages;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public class MessageBus {
  private final Map<Topic<?>, List<Object>> mySubscribers = new ConcurrentHashMap<>();
  private final Function<Topic<?>, List<Object>> myDeclaredListeners;

  public MessageBus(Function<Topic<?>, List<Object>> declaredListeners) {
    myDeclaredListeners = declaredListeners;
  }

  public MessageBusConnection connect() {
    return new MessageBusConnection(this);
  }

  public MessageBusConnection connect(Disposable parent) {
    MessageBusConnection connection = connect();
    Disposer.register(parent, connection);
    return connection;
  }

  public MessageBusConnection simpleConnect() {
    return connect();
  }

  List<Object> subscribers(Topic<?> topic) {
    return mySubscribers.computeIfAbsent(topic, t -> new CopyOnWriteArrayList<>(myDeclaredListeners.apply(t)));
  }

  @SuppressWarnings("unchecked")
  public <L> L syncPublisher(Topic<L> topic) {
    Class<L> listenerClass = topic.getListenerClass();
    // Calls go straight to the listeners on the publishing thread. The first exception a listener
    // throws ends delivery and reaches the publisher, so later listeners never get the message;
    // the IDE's bus still calls them.
    return (L)Proxy.newProxyInstance(listenerClass.getClassLoader(), new Class[]{listenerClass}, (proxy, method, args) -> {
      if (method.getDeclaringClass() == Object.class) {
        return method.invoke(this, args);
      }
      for (Object subscriber : subscribers(topic)) {
        try {
          method.setAccessible(true);
          method.invoke(subscriber, args);
        }
        catch (InvocationTargetException e) {
          throw e.getCause();
        }
      }
      return null;
    });
  }
}
