// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.ide.wizard;

public class CommitStepException extends Exception {
  public CommitStepException(String message) {
    super(message);
  }
}
