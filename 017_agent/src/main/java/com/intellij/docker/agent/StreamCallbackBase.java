/*
 * Connects a docker-java async result callback to a pipe: subclasses write each received packet
 * into the output end, and consumers read the data from getInputStream. A lock guards the channel
 * closeable handed over in onStart together with a pending close flag. This lets
 * requestCloseChannel be called before onStart: the request is recorded and carried out once the
 * closeable arrives. Completion, error or a carried-out close request closes the write end, which
 * ends the reader's stream.
 */
package com.intellij.docker.agent;

import com.github.dockerjava.api.async.ResultCallback;
import com.intellij.remoteServer.agent.util.CloudAgentLogger;

import java.io.Closeable;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

public abstract class StreamCallbackBase<T> implements ResultCallback<T> {
  private final CloudAgentLogger myLogger;
  private final PipedInputStream myInputStream;
  private final PipedOutputStream myReverseOfInputStream;
  private Closeable myChannelCloseable;
  private boolean myChannelCloseRequested;
  private final Object CLOSE_REQUEST_LOCK = new Object();

  public StreamCallbackBase(CloudAgentLogger logger) throws IOException {
    myLogger = logger;
    myInputStream = new PipedInputStream();
    // Connecting here binds the two pipe ends for the object's whole life; writes into the output
    // end become readable from myInputStream.
    myReverseOfInputStream = new PipedOutputStream(myInputStream);
  }

  public PipedInputStream getInputStream() {
    return myInputStream;
  }

  protected PipedOutputStream getReverseOfInputStream() {
    return myReverseOfInputStream;
  }

  @Override
  public void close() throws IOException {
    myReverseOfInputStream.close();
  }

  private void safeClose() {
    try {
      close();
    }
    catch (IOException e) {
      myLogger.debugEx(e);
    }
  }

  @Override
  public void onStart(Closeable closeable) {
    boolean closeImmediately;
    synchronized (CLOSE_REQUEST_LOCK) {
      myChannelCloseable = closeable;
      // Only a request recorded before the closeable arrived triggers an immediate close; a null
      // closeable leaves the request pending.
      closeImmediately = closeable != null && myChannelCloseRequested;
    }
    // Called after the lock is released; requestCloseChannel now finds the stored closeable,
    // closes it and closes the write end.
    if (closeImmediately) {
      requestCloseChannel();
    }
  }

  @Override
  public void onNext(T packet) {
    // Write failures, for example when the reading side has closed its end, are only logged so the
    // callback keeps receiving packets.
    try {
      onNextWrite(packet);
    }
    catch (IOException e) {
      myLogger.debugEx(e);
    }
  }

  protected abstract void onNextWrite(T packet) throws IOException;

  @Override
  public void onError(Throwable throwable) {
    myLogger.debugEx(new Exception(throwable));
    safeClose();
  }

  @Override
  public void onComplete() {
    // Clears the closeable so a later requestCloseChannel only records a request and returns
    // false.
    synchronized (CLOSE_REQUEST_LOCK) {
      myChannelCloseable = null;
      myChannelCloseRequested = false;
    }
    safeClose();
  }

  public boolean requestCloseChannel() {
    synchronized (CLOSE_REQUEST_LOCK) {
      // Returns false and only records the request when onStart has not yet supplied a closeable,
      // or after completion.
      if (myChannelCloseable == null) {
        myChannelCloseRequested = true;
        return false;
      }
      try {
        myChannelCloseable.close();
      } catch (IOException e) {
        myLogger.debugEx(e);
      }
      myChannelCloseable = null;
      myChannelCloseRequested = false;
    }
    // The pipe is closed outside the lock, after the channel, so the reader sees end-of-stream.
    try {
      myReverseOfInputStream.close();
    } catch (IOException e) {
      myLogger.debugEx(e);
    }
    return true;
  }

  protected final boolean hasChannelCloseable() {
    synchronized (CLOSE_REQUEST_LOCK) {
      return myChannelCloseable != null;
    }
  }
}
