// Stand-in of the host IDE's API (not the IDE itself): services from the plug-in's descriptor, one
// message bus, the Swing event thread as the IDE's EDT, and a thread pool for background work.
package com.intellij.openapi.application;

import com.intellij.host.ComponentContainer;
import com.intellij.host.PluginDescriptor;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.ThrowableComputable;
import com.intellij.util.messages.MessageBus;
import com.intellij.util.messages.Topic;

import javax.swing.SwingUtilities;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.*;

public class Application implements Disposable {
  private final ComponentContainer myServices = new ComponentContainer(PluginDescriptor.getInstance().applicationServices, null);
  private final MessageBus myMessageBus = new MessageBus(Application::declaredListeners);
  private final ExecutorService myPool = Executors.newCachedThreadPool(r -> {
    Thread thread = new Thread(r, "ApplicationImpl pooled thread");
    thread.setDaemon(true);
    return thread;
  });

  private static List<Object> declaredListeners(Topic<?> topic) {
    List<Object> result = new ArrayList<>();
    for (String[] listener : PluginDescriptor.getInstance().applicationListeners) {
      if (listener[1].equals(topic.getListenerClass().getName())) {
        try {
          result.add(ComponentContainer.instantiate(Class.forName(listener[0]), null));
        }
        catch (ReflectiveOperationException e) {
          throw new IllegalStateException(e);
        }
      }
    }
    return result;
  }

  public MessageBus getMessageBus() {
    return myMessageBus;
  }

  public <T> T getService(Class<T> serviceClass) {
    return myServices.getService(serviceClass);
  }

  public boolean isDispatchThread() {
    return SwingUtilities.isEventDispatchThread();
  }

  public boolean isUnitTestMode() {
    return false;
  }

  public boolean isHeadlessEnvironment() {
    return java.awt.GraphicsEnvironment.isHeadless();
  }

  public boolean isDisposed() {
    return false;
  }

  public void invokeLater(Runnable runnable) {
    SwingUtilities.invokeLater(runnable);
  }

  public void invokeLater(Runnable runnable, ModalityState state) {
    SwingUtilities.invokeLater(runnable);
  }

  public void invokeLaterOnWriteThread(Runnable runnable) {
    SwingUtilities.invokeLater(runnable);
  }

  public void invokeAndWait(Runnable runnable) {
    if (isDispatchThread()) {
      runnable.run();
      return;
    }
    try {
      SwingUtilities.invokeAndWait(runnable);
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    catch (java.lang.reflect.InvocationTargetException e) {
      if (e.getCause() instanceof RuntimeException re) throw re;
      throw new RuntimeException(e.getCause());
    }
  }

  public void invokeAndWait(Runnable runnable, ModalityState state) {
    invokeAndWait(runnable);
  }

  public Future<?> executeOnPooledThread(Runnable runnable) {
    return myPool.submit(runnable);
  }

  public <T> Future<T> executeOnPooledThread(Callable<T> callable) {
    return myPool.submit(callable);
  }

  public void runReadAction(Runnable runnable) {
    runnable.run();
  }

  public <T> T runReadAction(Computable<T> computable) {
    return computable.compute();
  }

  public <T, E extends Throwable> T runReadAction(ThrowableComputable<T, E> computable) throws E {
    return computable.compute();
  }

  public void runWriteAction(Runnable runnable) {
    runnable.run();
  }

  public <T> T runWriteAction(Computable<T> computable) {
    return computable.compute();
  }

  public void assertIsDispatchThread() {
  }

  public ExecutorService getPool() {
    return myPool;
  }

  @Override
  public void dispose() {
    myPool.shutdownNow();
  }
}
