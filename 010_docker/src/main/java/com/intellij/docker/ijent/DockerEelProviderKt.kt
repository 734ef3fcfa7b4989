/*
 * Returns the IJent ephemeral-root-aware path itself, or the one a multi-routing path first
 * delegates to, and otherwise null.
 */
package com.intellij.docker.ijent

import com.intellij.execution.ijent.nio.IjentEphemeralRootAwarePath
import com.intellij.platform.core.nio.fs.MultiRoutingFsPath
import java.nio.file.Path

internal fun Path.asIjentEphemeralRootAwarePath(): IjentEphemeralRootAwarePath? {
  return when (this) {
    is MultiRoutingFsPath -> initialDelegate as? IjentEphemeralRootAwarePath
    is IjentEphemeralRootAwarePath -> this
    else -> null
  }
}
