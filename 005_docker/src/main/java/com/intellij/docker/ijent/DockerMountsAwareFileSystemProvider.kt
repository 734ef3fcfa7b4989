/*
 * Lets the mounts-aware provider, with DockerMountProvider supplying mount roots, reach the ijent
 * file system behind Docker paths. unwrapEelPath returns the eel path with its ijent file system
 * only for Docker-described paths wrapped as IjentEphemeralRootAwarePath over an
 * AbsoluteIjentNioPath.
 */
package com.intellij.docker.ijent

import com.intellij.execution.ijent.nio.IjentEphemeralRootAwarePath
import com.intellij.platform.eel.impl.fs.MountsAwareFileSystemProvider
import com.intellij.platform.eel.path.EelPath
import com.intellij.platform.eel.provider.getEelDescriptor
import com.intellij.platform.ijent.community.impl.nio.AbsoluteIjentNioPath
import com.intellij.platform.ijent.fs.IjentFileSystemApi

import java.nio.file.Path
import java.nio.file.spi.FileSystemProvider

class DockerMountsAwareFileSystemProvider(delegate: FileSystemProvider) : MountsAwareFileSystemProvider(delegate, DockerMountProvider) {
  override fun unwrapEelPath(path: Path): Pair<EelPath, IjentFileSystemApi>? {
    // Each failed check returns null rather than throwing.
    if (path.getEelDescriptor() !is DockerEelDescriptor) {
      return null
    }
    if (path !is IjentEphemeralRootAwarePath) {
      return null
    }
    val originalPath = path.originalPath
    if (originalPath !is AbsoluteIjentNioPath) {
      return null
    }
    val ijentFs = originalPath.fileSystem.ijentFs
    val eelPath = originalPath.eelPath
    return eelPath to ijentFs
  }

}
