// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.remoteServer.util;

import com.intellij.openapi.util.Computable;
import com.intellij.remoteServer.agent.util.CloudAgentErrorHandler;

/**
 * Runs an agent call on the calling thread; an error the agent reports through this handler
 * during the call is thrown as a ServerRuntimeException.
 */
public class AgentTaskExecutor implements CloudAgentErrorHandler {
  private final ThreadLocal<String> myError = new ThreadLocal<>();

  public <T> T execute(Computable<? extends T> task) throws ServerRuntimeException {
    myError.remove();
    T result = task.compute();
    String error = myError.get();
    myError.remove();
    if (error != null) {
      throw new ServerRuntimeException(error);
    }
    return result;
  }

  public <T> void execute(Computable<? extends T> task, CallbackWrapper<T> callback) {
    T result;
    try {
      result = execute(task);
    }
    catch (ServerRuntimeException e) {
      callback.onError(e.getMessage());
      return;
    }
    callback.onSuccess(result);
  }

  @Override
  public void onError(String message) {
    myError.set(message);
  }
}
