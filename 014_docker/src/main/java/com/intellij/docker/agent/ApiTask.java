/*
 * Wraps one Docker API call so that perform never lets the listed exceptions escape. Instead it
 * hands a message to the subclass's onError and returns null, while subclasses put the real call
 * in doPerform.
 */
package com.intellij.docker.agent;

import com.github.dockerjava.api.DockerClientException;

import java.io.IOException;

public abstract class ApiTask<T> {

  public T perform() {
    try {
      return doPerform();
    }
    catch (DockerClientException dce) {
      onError(dce.toString());
    }
    catch (RuntimeException re) {
      onError(re.toString());
    }
    catch (IOException e) {
      onError(e.toString());
    }
    catch (ApiTaskException e) {
      onError(e.getMessage());
    }
    // Every caught failure ends here, so a null result cannot be told apart from a doPerform that
    // returned null.
    return null;
  }

  protected abstract T doPerform() throws IOException, ApiTaskException;

  protected abstract void onError(String message);
}
