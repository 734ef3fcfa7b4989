package com.intellij.docker.ijent

import com.github.dockerjava.api.model.Mount
import com.github.dockerjava.api.model.MountType
import com.intellij.openapi.util.SystemInfo
import com.intellij.platform.eel.path.EelPath
import com.intellij.platform.eel.provider.EelMountProvider
import com.intellij.platform.eel.provider.EelMountRoot
import com.intellij.platform.eel.provider.LocalEelDescriptor

/**
 * Mount provider for Docker containers.
 *
 * It detects mounted host paths by inspecting the container configuration.
 * It is assumed that if a container exposes a folder, it is mapped from a local folder.
 */
object DockerMountProvider : EelMountProvider {
  override fun getMountRoot(path: EelPath): EelMountRoot? {
    val descriptor = path.descriptor
    // Throws IllegalArgumentException for any non-Docker path; getMountProvider hands this object
    // out for Docker descriptors only.
    require(descriptor is DockerEelDescriptor)

    // With no container info there are no mounts, so the result is null.
    descriptor.machine.container?.info?.hostConfig?.mounts.orEmpty().forEach { mount ->
      if (mount.type == MountType.BIND) {
        // Bind mounts lacking a target or source are skipped; an absent read-only flag means writable.
        val readOnly = mount.readOnly ?: false
        val containerPathString = mount.target ?: return@forEach
        val adjustedSource = adjustSourcePath(mount) ?: return@forEach

        val containerPath = EelPath.parse(containerPathString, descriptor)
        // The first matching mount in configuration order wins.
        if (path.startsWith(containerPath)) {
          val machineMountRoot = EelPath.parse(adjustedSource, LocalEelDescriptor)
          return DockerMountRoot(containerPath, machineMountRoot, readOnly)
        }
      }
    }
    return null
  }

  fun adjustSourcePath(mount: Mount): String? {
    var source = mount.source ?: return null
    if (SystemInfo.isMac) {
      // "/host_mnt/Users/x" becomes "/Users/x".
      source = source.removePrefix("/host_mnt")
    }
    if (SystemInfo.isWindows) {
      val mountPath = source.removePrefix("/run/desktop/mnt/host/")
      // Only "/run/desktop/mnt/host/c/work" style sources, a lowercase drive letter then "/", are
      // converted; anything else is returned unchanged.
      if (mountPath.length > 1 && mountPath[0] in 'a'..'z' && mountPath[1] == '/') {
        return convertToWindowsPath(mountPath)
      }
    }
    return source
  }
}
