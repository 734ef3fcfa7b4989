// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.util;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Listeners of one interface; the multicaster calls each of them. */
public final class EventDispatcher<T> {
  private final List<T> myListeners = new CopyOnWriteArrayList<>();
  private final T myMulticaster;

  @SuppressWarnings("unchecked")
  private EventDispatcher(Class<T> listenerClass) {
    myMulticaster = (T)Proxy.newProxyInstance(listenerClass.getClassLoader(), new Class[]{listenerClass}, (proxy, method, args) -> {
      if (method.getDeclaringClass() == Object.class) return method.invoke(this, args);
      for (T listener : myListeners) {
        try {
          method.invoke(listener, args);
        }
        catch (InvocationTargetException e) {
          throw e.getCause();
        }
      }
      return null;
    });
  }

  public static <T> EventDispatcher<T> create(Class<T> listenerClass) {
    return new EventDispatcher<>(listenerClass);
  }

  public void addListener(T listener, Disposable parentDisposable) {
    myListeners.add(listener);
    Disposer.register(parentDisposable, () -> removeListener(listener));
  }

  public void removeListener(T listener) {
    myListeners.remove(listener);
  }

  public T getMulticaster() {
    return myMulticaster;
  }
}
