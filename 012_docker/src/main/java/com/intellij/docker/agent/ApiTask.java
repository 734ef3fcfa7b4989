/*
 * Runs doPerform and maps an Error, DockerClientException, RuntimeException, IOException or
 * ApiTaskException to a single onError(String) call, then returns null. An ApiTaskException passes
 * only its message. Other throwables give their toString plus that of their direct cause. A null
 * result can therefore mean either failure or a null from doPerform.
 */
package com.intellij.docker.agent;

import com.github.dockerjava.api.exception.DockerClientException;

import java.io.IOException;

public abstract class ApiTask<T> {
  public T perform() {
    try {
      return doPerform();
    } catch (Error e) {
      onError(e);
    } catch (DockerClientException ex) {
      onError(ex);
    } catch (RuntimeException ex) {
      onError(ex);
    } catch (IOException ex) {
      onError(ex);
    } catch (ApiTaskException ex) {
      onError(ex.getMessage());
    }
    return null;
  }

  private void onError(Throwable e) {
    StringBuilder errorBuilder = new StringBuilder(e.toString());
    Throwable cause = e.getCause();
    if (cause != null) {
      errorBuilder.append(", caused by: ").append(cause.toString());
    }
    onError(errorBuilder.toString());
  }

  protected abstract T doPerform() throws IOException, ApiTaskException;

  protected abstract void onError(String errorMessage);
}
