/*
 * Feeds a docker-java result stream into a pipe. A subclass writes each packet to the output end
 * in onNextWrite, and a reader consumes getInputStream. Completion or an error closes the output
 * end, so the reader sees end of stream after the buffered data. Write failures are logged and do
 * not stop the stream.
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

  public StreamCallbackBase(CloudAgentLogger logger) throws IOException {
    myLogger = logger;
    myInputStream = new PipedInputStream();
    // The pipe is connected at construction. Reading and writing it on the same thread can block
    // forever once the pipe buffer fills.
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
    // Closing only the writing end lets the reader drain the remaining bytes and then get -1.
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
  }

  @Override
  public void onNext(T packet) {
    try {
      onNextWrite(packet);
    }
    catch (IOException e) {
      // A failed write is logged, and later packets are still offered.
      myLogger.debugEx(e);
    }
  }

  @Override
  public void onError(Throwable throwable) {
    myLogger.debugEx(new Exception(throwable));
    // Close failures are logged, so the error path never throws.
    safeClose();
  }

  @Override
  public void onComplete() {
    safeClose();
  }

  protected abstract void onNextWrite(T packet) throws IOException;
}
