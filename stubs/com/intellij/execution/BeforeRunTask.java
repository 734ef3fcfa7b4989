// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.execution;

/** A step a run configuration takes before it runs. */
public abstract class BeforeRunTask<T extends BeforeRunTask<?>> {
}
