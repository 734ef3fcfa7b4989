// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.codeInsight.completion;

/** Where completion was asked for; the host's text fields ask with none. */
public class CompletionParameters {
}
