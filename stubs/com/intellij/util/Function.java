// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.util;

@FunctionalInterface
public interface Function<Param, Result> {
  Result fun(Param param);
}
