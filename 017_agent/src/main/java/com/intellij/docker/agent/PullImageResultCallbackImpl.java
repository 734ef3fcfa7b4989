package com.intellij.docker.agent;

import com.github.dockerjava.api.model.PullResponseItem;
import com.intellij.remoteServer.agent.util.CloudAgentLogger;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;

/**
 * Pull progress relayed to the progress callback; cancel closes the stream, await waits for its end.
 */
public class PullImageResultCallbackImpl extends ResultCallbackImpl<PullResponseItem> implements OngoingProcess {
  private final CloudAgentLogger myLogger;
  private final CountDownLatch myDone = new CountDownLatch(1);
  private volatile Closeable myStream;

  public PullImageResultCallbackImpl(DockerAgentProgressCallback callback, CloudAgentLogger logger) {
    super(callback, logger);
    myLogger = logger;
  }

  @Override
  public void onNext(PullResponseItem item) {
    if (item.isPullSuccessIndicated()) {
      setSuccessMessage(item.getStatus());
    }
    super.onNext(item);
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
      Thread.currentThread().interrupt();
    }
  }
}
