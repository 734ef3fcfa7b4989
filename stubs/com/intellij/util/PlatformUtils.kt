// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.util

/** Which edition of the IDE runs: the host is no paid edition. */
object PlatformUtils {
  @JvmStatic
  fun isIdeaUltimate(): Boolean = false
}
