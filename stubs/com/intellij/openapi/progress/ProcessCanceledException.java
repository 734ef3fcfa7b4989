// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi.progress;

public class ProcessCanceledException extends RuntimeException {
}
