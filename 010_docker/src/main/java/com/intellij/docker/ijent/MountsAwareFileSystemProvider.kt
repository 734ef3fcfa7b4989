package com.intellij.docker.ijent

import com.intellij.openapi.diagnostic.Logger
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.FileAttribute

internal val LOG: Logger = Logger.getInstance(MountsAwareFileSystemProvider::class.java)

internal fun <T : FileAttribute<*>> Array<out T>.containsPosixAttribute(): Boolean {
  return any { it.name().startsWith("posix:") }
}

internal fun Path.isPosixSupported(): Boolean {
  try {
    return Files.getFileStore(this).supportsFileAttributeView("posix")
  }
  catch (e: IOException) {
    LOG.debug("Could not determine POSIX attribute support for $this"
      , e)
  }
  return false
}

internal fun convertToWindowsPath(path: String): String {
  // Assumes the first character is the drive letter, e.g. "c/Users" becomes "C:/Users". An empty
  // string throws.
  val driverLetter = path.substring(0, 1)
  val valueWithoutDriverLetter = path.substring(1, path.length)
  return "${driverLetter.uppercase()}:$valueWithoutDriverLetter"
}
