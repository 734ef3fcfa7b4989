package com.intellij.docker.agent.progress;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.github.dockerjava.api.async.ResultCallback;

import java.io.Closeable;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Puts each item, as JSON bytes, into a queue; the future gets the queue when the stream starts,
 * and an empty array marks the end of the stream. An error after the start is the stream's last item.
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
    if (!myPromise.completeExceptionally(throwable)) {
      ObjectNode item = MAPPER.createObjectNode();
      item.putObject("errorDetail").put("message", throwable.getMessage());
      myQueue.add(item.toString().getBytes(StandardCharsets.UTF_8));
    }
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
