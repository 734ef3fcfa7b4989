package com.intellij.docker.agent;

/**
 * A long-running engine operation (exec, pull, push) that can be cancelled or awaited.
 */
public interface OngoingProcess {
  void cancel();

  void await();
}
