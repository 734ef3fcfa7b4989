/*
 * Adapts a docker-java async callback to a DockerAgentProgressCallback: each response item from
 * onNext becomes one progress step, and onComplete reports a single outcome. Any error text seen
 * during the stream makes onComplete report failure even after a normal end; otherwise it reports
 * success with the message a subclass set through setSuccessMessage. onError reports failure at
 * once with the throwable's text.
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
   * Holds the latest non-null error from onNext; a later item without an error does not clear it.
   */
  private String myErrorMessage;
  private String mySuccessMessage;

  public ResultCallbackImpl(DockerAgentProgressCallback callback, CloudAgentLogger logger) {
    myAgentCallback = callback;
    myLogger = logger;
  }

  @Override
  public void onStart(Closeable closeable) {
  }

  @Override
  public void onNext(T item) {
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
      // Keeps what follows the first ']', e.g. "[==>   ] 5MB/10MB" appends " 5MB/10MB"; with no
      // ']' indexOf gives -1, so the whole string is kept.
      statusBuilder.append(" ").append(progress.substring(progress.indexOf(']') + 1));
    }
    int current = 0;
    int total = 0;
    final ResponseItem.ProgressDetail progressDetail = item.getProgressDetail();
    if (progressDetail != null) {
      ObjectMapper jsonMapper = new ObjectMapper();
      try {
        // Copies the detail's counts by writing it to JSON and reading it back as
        // DockerProgressDetail; if either step throws, current and total stay 0 and the exception
        // is only logged.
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
    myAgentCallback.failed(throwable.toString());
    myLogger.debugEx(new Exception(throwable));
  }

  @Override
  public void onComplete() {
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
