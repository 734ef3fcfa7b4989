package com.intellij.docker.agent.progress;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.dockerjava.api.async.ResultCallback;

import java.io.Closeable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Puts each item, as JSON bytes, into a queue; the future gets the queue when the stream starts,
 * and an empty array marks the end of the stream.
 */
public class PromisingSerializedItemsCallback<T> implements ResultCallback<T> {
  private static final ObjectMapper MAPPER = new ObjectMapper();
  private final CompletableFuture<BlockingQueue<byte[]>> myPromise;
  private final BlockingQueue<byte[]> myQueue = new LinkedBlockingQueue<>();

  public PromisingSerializedItemsCallback(CompletableFuture<BlockingQueue<byte[]>> promise) {
    myPromise = promise;
  }

  @Override
  public void onStart(Closeable closeable) {
    myPromise.complete(myQueue);
  }

  @Override
  public void onNext(T item) {
    try {
      myQueue.add(MAPPER.writeValueAsBytes(item));
    }
    catch (JsonProcessingException e) {
      onError(e);
    }
  }

  @Override
  public void onError(Throwable throwable) {
    myPromise.completeExceptionally(throwable);
    myQueue.add(new byte[0]);
  }

  @Override
  public void onComplete() {
    myPromise.complete(myQueue);
    myQueue.add(new byte[0]);
  }

  @Override
  public void close() {
  }
}
