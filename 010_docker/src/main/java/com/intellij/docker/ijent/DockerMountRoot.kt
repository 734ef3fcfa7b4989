package com.intellij.docker.ijent

import com.intellij.platform.eel.path.EelPath
import com.intellij.platform.eel.provider.EelMountRoot

/** A bind mount of a container: the folder in the container, the host folder it shows, and whether it is read-only. */
class DockerMountRoot(
  override val targetRoot: EelPath,
  override val sourceRoot: EelPath,
  override val readOnly: Boolean,
) : EelMountRoot
