// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A user-data holder with atomic updates. */
public interface UserDataHolderEx extends UserDataHolder {
  @NotNull <T> T putUserDataIfAbsent(@NotNull Key<T> key, @NotNull T value);

  <T> boolean replace(@NotNull Key<T> key, @Nullable T oldValue, @Nullable T newValue);
}
