// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.debugger.impl;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.JavaParameters;

public class DebuggerManagerImpl {
  /** Adds to the JVM's options what lets a debugger attach over a socket at the settings' port. */
  public static void createDebugParameters(JavaParameters parameters, GenericDebuggerRunnerSettings settings, boolean checkValidity)
    throws ExecutionException {
    String address = settings.isLocal() ? "127.0.0.1:" + settings.getDebugPort() : "*:" + settings.getDebugPort();
    parameters.getVMParametersList().add("-agentlib:jdwp=transport=dt_socket,server=y,suspend=n,address=" + address);
  }
}
