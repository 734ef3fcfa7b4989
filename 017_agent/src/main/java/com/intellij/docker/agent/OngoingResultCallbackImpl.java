/*
 * A one-count latch ties the parts together: onError, onComplete and cancel each count it down,
 * and await blocks until the first of them has done so. Further count-downs do nothing.
 */
package com.intellij.docker.agent;

import com.github.dockerjava.api.model.ResponseItem;
import com.intellij.remoteServer.agent.util.CloudAgentLogger;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;

/**
 * Progress of a pull or push relayed to the progress callback; cancel closes the stream, await
 * waits for its end.
 */
public class OngoingResultCallbackImpl<T extends ResponseItem> extends ResultCallbackImpl<T> implements OngoingProcess {
  private final CloudAgentLogger myLogger;
  private final CountDownLatch myDone = new CountDownLatch(1);
  /**
   * Set by onStart; volatile so that a cancel from another thread sees it.
   */
  private volatile Closeable myStream;

  public OngoingResultCallbackImpl(DockerAgentProgressCallback callback, CloudAgentLogger logger) {
    super(callback, logger);
    myLogger = logger;
  }

  @Override
  public void onStart(Closeable stream) {
    myStream = stream;
  }

  @Override
  public void onError(Throwable throwable) {
    super.onError(throwable);
    myDone.countDown();
  }

  @Override
  public void onComplete() {
    super.onComplete();
    myDone.countDown();
  }

  @Override
  public void cancel() {
    Closeable stream = myStream;
    // Before onStart there is no stream to close, but waiters are still released below.
    if (stream != null) {
      try {
        stream.close();
      }
      catch (IOException e) {
        myLogger.debugEx(e);
      }
    }
    myDone.countDown();
  }

  @Override
  public void await() {
    try {
      myDone.await();
    }
    catch (InterruptedException e) {
      // await then returns without the stream having ended; only the interrupt flag shows this.
      Thread.currentThread().interrupt();
    }
  }
}
