// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi.actionSystem;

@FunctionalInterface
public interface DataProvider {
  Object getData(String dataId);
}
