// Stand-in of the host IDE's API (not the IDE itself).
package org.jetbrains.yaml.meta.model;

/** What the user typed of the value before the caret. */
public class CompletionContext {
  private final String myCompletionPrefix;

  public CompletionContext(String completionPrefix) {
    myCompletionPrefix = completionPrefix;
  }

  public String getCompletionPrefix() {
    return myCompletionPrefix;
  }
}
