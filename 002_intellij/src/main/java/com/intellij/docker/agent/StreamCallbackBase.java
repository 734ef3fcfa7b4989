/*
 * Turns a docker-java streaming callback into a PipedInputStream: subclasses write each packet
 * into the connected PipedOutputStream in onNextWrite, and a reader consumes getInputStream.
 * Completion or error closes the writing end, so the reader sees end of stream; a failed write is
 * logged and that packet is dropped. As with any piped pair, reading and writing belong on
 * different threads, since writes block once the pipe's buffer is full.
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

  protected abstract void onNextWrite(T packet) throws IOException;

  @Override
  public void onStart(Closeable closeable) {
  }

  @Override
  public void onNext(T packet) {
    try {
      onNextWrite(packet);
    }
    catch (IOException e) {
      myLogger.debugEx(e);
    }
  }

  @Override
  public void onError(Throwable throwable) {
    myLogger.debugEx(new Exception(throwable));
    safeClose();
  }

  @Override
  public void onComplete() {
    safeClose();
  }
}
