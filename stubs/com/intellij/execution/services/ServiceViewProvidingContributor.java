// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.execution.services;

public interface ServiceViewProvidingContributor<T, S> extends ServiceViewContributor<T> {
  S asService();
}
