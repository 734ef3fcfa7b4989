/*
 * Turns docker-java's streamed response items into calls on DockerAgentProgressCallback. Each item
 * becomes one step carrying text and current/total counts. At completion, the callback reports
 * failure if any item carried error text, or else success with the message a subclass set through
 * setSuccessMessage. onError reports failure at once and sets a flag, so onComplete does not
 * report again.
 */
package com.intellij.docker.agent;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.dockerjava.api.async.ResultCallback;
import com.github.dockerjava.api.model.ResponseItem;
import com.intellij.remoteServer.agent.util.CloudAgentLogger;

import java.io.Closeable;
import java.io.IOException;

public class ResultCallbackImpl<T extends ResponseItem> implements ResultCallback<T> {

  private final DockerAgentProgressCallback myAgentCallback;

  private final CloudAgentLogger myLogger;

  /**
   * Holds the last error text seen in an item; when it is non-null, onComplete reports failure
   * instead of success.
   */
  private String myErrorMessage;

  private String mySuccessMessage;

  /**
   * volatile because onError and onComplete may run on different threads, and the flag must be
   * visible across them.
   */
  private volatile boolean myFailed;

  public ResultCallbackImpl(DockerAgentProgressCallback callback, CloudAgentLogger logger) {
    myAgentCallback = callback;
    myLogger = logger;
  }

  @Override
  public void onStart(Closeable closeable) {
  }

  @Override
  public void onNext(T item) {
    // Error and status text are joined without a separator. Progress is then added after a space,
    // minus everything up to the first ']'. "[==>  ] 1MB/5MB" gives " 1MB/5MB", and text without
    // ']' is kept whole because indexOf returns -1.
    StringBuilder statusBuilder = new StringBuilder();
    String error = item.getError();
    if (error != null) {
      statusBuilder.append(error);
      myErrorMessage = error;
    }
    String status = item.getStatus();
    if (status != null) {
      statusBuilder.append(status);
    }
    String progress = item.getProgress();
    if (progress != null) {
      statusBuilder.append(" ");
      statusBuilder.append(progress.substring(progress.indexOf(']') + 1));
    }
    // Stays 0/0 when the item has no detail or the detail cannot be read.
    int current = 0;
    int total = 0;
    ResponseItem.ProgressDetail progressDetail = item.getProgressDetail();
    if (progressDetail != null) {
      ObjectMapper jsonMapper = new ObjectMapper();
      try {
        // The detail is serialized to JSON and read back as DockerProgressDetail to reach its
        // current and total fields. Failures are only logged.
        String progressDetailValue = jsonMapper.writeValueAsString(progressDetail);
        DockerProgressDetail exposedProgressDetail = jsonMapper.readValue(progressDetailValue, DockerProgressDetail.class);
        current = exposedProgressDetail.myCurrent;
        total = exposedProgressDetail.myTotal;
      }
      catch (JsonProcessingException e) {
        myLogger.debugEx(e);
      }
      catch (IOException e) {
        myLogger.debugEx(e);
      }
    }
    myAgentCallback.step(statusBuilder.toString(), current, total);
  }

  @Override
  public void onError(Throwable throwable) {
    myFailed = true;
    myAgentCallback.failed(throwable.toString());
    myLogger.debugEx(new Exception(throwable));
  }

  @Override
  public void onComplete() {
    // docker-java completes the stream after an error too; the error is reported already
    if (myFailed) return;
    if (myErrorMessage != null) {
      myAgentCallback.failed(myErrorMessage);
    }
    else {
      myAgentCallback.succeeded(mySuccessMessage);
    }
  }

  @Override
  public void close() throws IOException {
  }

  protected void setSuccessMessage(String successMessage) {
    mySuccessMessage = successMessage;
  }
}
