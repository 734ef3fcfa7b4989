// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.execution.eel

import com.intellij.platform.core.nio.fs.MultiRoutingFileSystemProvider
import java.nio.file.FileSystems

object MultiRoutingFileSystemUtils {
  /** Whether the JVM's default file system is the multi-routing one (see MultiRoutingFileSystemProvider). */
  @JvmStatic
  fun isMultiRoutingFsEnabled(): Boolean = FileSystems.getDefault().provider() is MultiRoutingFileSystemProvider
}
