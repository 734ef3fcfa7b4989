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

  /** The listeners the descriptor declares for the topic; the host's projects share this one bus, so the projects' too. */
  private static List<Object> declaredListeners(Topic<?> topic) {
    List<Object> result = new ArrayList<>();
    List<String[]> declared = new ArrayList<>(PluginDescriptor.getInstance().applicationListeners);
    declared.addAll(PluginDescriptor.getInstance().projectListeners);
    for (String[] listener : declared) {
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
    // Always false, unlike the IDE, which gives true while tests run.
    return false;
  }

  public boolean isHeadlessEnvironment() {
    return java.awt.GraphicsEnvironment.isHeadless();
  }

  public boolean isDisposed() {
    // Stays false even after dispose, unlike the IDE, which gives true once the application is
    // disposed.
    return false;
  }

  public void invokeLater(Runnable runnable) {
    SwingUtilities.invokeLater(runnable);
  }

  /** Dropped when the condition holds by the time it would run. */
  public void invokeLater(Runnable runnable, com.intellij.openapi.util.Condition<?> expired) {
    SwingUtilities.invokeLater(() -> {
      if (!expired.value(null)) runnable.run();
    });
  }

  public void invokeLater(Runnable runnable, ModalityState state) {
    // The state is ignored, so the runnable may run while a modal dialog is open, unlike the IDE,
    // which waits until the state allows.
    SwingUtilities.invokeLater(runnable);
  }

  /** Dropped when the condition holds by the time it would run. */
  public void invokeLater(Runnable runnable, ModalityState state, com.intellij.openapi.util.Condition<?> expired) {
    invokeLater(runnable, expired);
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
    return started(myPool.submit(runnable));
  }

  public <T> Future<T> executeOnPooledThread(Callable<T> callable) {
    return started(myPool.submit(callable));
  }

  private final ThreadLocal<List<Future<?>>> myStarted = new ThreadLocal<>();

  private <T> Future<T> started(Future<T> task) {
    List<Future<?>> started = myStarted.get();
    if (started != null) started.add(task);
    return task;
  }

  /** Runs the block, then waits for the pooled tasks it started to end and for what they left for the event thread. */
  public void runAndAwaitPooled(Runnable block) {
    List<Future<?>> started = new ArrayList<>();
    myStarted.set(started);
    try {
      block.run();
    }
    finally {
      myStarted.remove();
    }
    for (Future<?> task : started) {
      try {
        task.get(60, TimeUnit.SECONDS);
      }
      catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      catch (ExecutionException | TimeoutException ignored) {
      }
    }
    invokeAndWait(() -> { });
  }

  public void runReadAction(Runnable runnable) {
    // No read lock is taken; the IDE runs this under its read lock.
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

  /**
   * Empty: no check, unlike the IDE, which reports a call made off the event thread.
   */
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
