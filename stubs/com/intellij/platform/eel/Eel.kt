// Stand-in of the host IDE's API (not the IDE itself): the environments (Eel) the IDE works in, the local machine
// or one a plug-in provides, such as a container.
package com.intellij.platform.eel

import com.intellij.platform.ijent.fs.IjentFileSystemApi
import java.nio.file.Path

enum class EelOsFamily { Posix, Windows }

/** Where an environment runs. */
interface EelMachine {
  val osFamily: EelOsFamily
  val name: String

  suspend fun toEelApi(descriptor: EelDescriptor): EelApi
}

/** Names an environment: the paths of one environment share their descriptor. */
interface EelDescriptor {
  val machine: EelMachine
}

/** An environment whose files the IDE's own file chooser shows, not the system's. */
interface EelDescriptorWithoutNativeFileChooserSupport : EelDescriptor

/** An environment whose files stand under one local path. */
interface EelPathBoundDescriptor : EelDescriptor {
  val rootPath: Path
}

/** The calls into an environment. */
interface EelApi {
  val descriptor: EelDescriptor
  val fs: IjentFileSystemApi
}

interface EelPosixApi : EelApi
