package com.intellij.docker.agent;

import com.github.dockerjava.api.model.PushResponseItem;
import com.intellij.remoteServer.agent.util.CloudAgentLogger;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;

/**
 * Push progress relayed to the progress callback; cancel closes the stream, await waits for its end.
 */
public class PushImageResultCallbackImpl extends ResultCallbackImpl<PushResponseItem> implements OngoingProcess {
  private final CloudAgentLogger myLogger;
  private final CountDownLatch myDone = new CountDownLatch(1);
  private volatile Closeable myStream;

  public PushImageResultCallbackImpl(DockerAgentProgressCallback callback, CloudAgentLogger logger, String qualifiedTag) {
    super(callback, logger);
    myLogger = logger;
    setSuccessMessage("Pushed " + qualifiedTag);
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
