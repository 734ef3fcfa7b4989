/*
 * perform runs the subclass's doPerform and catches any IOException, ApiTaskException,
 * InterruptedException, RuntimeException or Error. It turns that failure into one string for the
 * error handler and returns null, so to the caller a failure looks the same as a doPerform that
 * returns null.
 */
package com.intellij.docker.agent;

import com.intellij.remoteServer.agent.util.CloudAgentErrorHandler;

import java.io.IOException;

/**
 * Runs doPerform and reports a failure as one message to the error handler; perform then returns
 * null.
 */
public abstract class ApiTaskBase<T> {
  private final CloudAgentErrorHandler myErrorHandler;

  public ApiTaskBase(CloudAgentErrorHandler errorHandler) {
    myErrorHandler = errorHandler;
  }

  public T perform() {
    try {
      return doPerform();
    }
    catch (ApiTaskException e) {
      // An ApiTaskException passes only its message, such as "No such image", without its class
      // name or cause.
      onError(e.getMessage());
    }
    catch (InterruptedException e) {
      // Restores the interrupt flag that catching the exception cleared.
      Thread.currentThread().interrupt();
      onError(e);
    }
    catch (IOException | RuntimeException | Error e) {
      onError(e);
    }
    return null;
  }

  private void onError(Throwable e) {
    StringBuilder errorBuilder = new StringBuilder(e.toString());
    Throwable cause = e.getCause();
    if (cause != null) {
      errorBuilder.append(", caused by: ").append(cause);
    }
    onError(errorBuilder.toString());
  }

  protected void onError(String error) {
    myErrorHandler.onError(error);
  }

  protected abstract T doPerform() throws IOException, ApiTaskException, InterruptedException;
}
