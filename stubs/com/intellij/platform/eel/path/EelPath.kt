// Stand-in of the host IDE's API (not the IDE itself): an absolute path inside an environment.
package com.intellij.platform.eel.path

import com.intellij.platform.eel.EelDescriptor

class EelPath private constructor(val descriptor: EelDescriptor, val parts: List<String>) {
  fun startsWith(other: EelPath): Boolean =
    descriptor == other.descriptor && parts.size >= other.parts.size && parts.subList(0, other.parts.size) == other.parts

  fun resolve(relative: String): EelPath = EelPath(descriptor, parts + relative.split('/').filter(String::isNotEmpty))

  override fun equals(other: Any?): Boolean = other is EelPath && other.descriptor == descriptor && other.parts == parts

  override fun hashCode(): Int = parts.hashCode()

  override fun toString(): String = parts.joinToString("/", prefix = "/")

  companion object {
    /** An absolute POSIX path ("/a/b"); "." and ".." are resolved. */
    @JvmStatic
    fun parse(raw: String, descriptor: EelDescriptor): EelPath {
      // Only POSIX paths are taken here; the IDE's EelPath also parses Windows paths for an
      // environment of the Windows family.
      if (!raw.startsWith("/")) throw IllegalArgumentException("Not an absolute path: $raw")
      val parts = mutableListOf<String>()
      for (part in raw.split('/')) {
        when (part) {
          "", "." -> {}
          ".." -> parts.removeLastOrNull()
          else -> parts.add(part)
        }
      }
      return EelPath(descriptor, parts)
    }
  }
}
