// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.execution.target

import com.intellij.execution.Platform
import com.intellij.execution.target.value.TargetValue

/** What a run needs of a target: folders to upload and download, ports to reach both ways. */
interface TargetEnvironmentRequest {
  val targetPlatform: TargetPlatform

  val defaultVolume: Volume

  fun createUploadRoot(remoteRootPath: String?, temporary: Boolean): Volume

  fun createDownloadRoot(remoteRootPath: String?): DownloadableVolume

  fun bindTargetPort(targetPort: Int): TargetValue<Int>

  fun bindLocalPort(localPort: Int): TargetValue<HostPort>

  fun createTempVolume(): Volume = createUploadRoot(null, true)

  interface Volume {
    val platform: Platform
    val volumeId: String
    val remoteRoot: String

    fun createUpload(localPath: String): TargetValue<String>
  }

  interface DownloadableVolume : Volume {
    fun createDownload(rootRelativePath: String): TargetValue<String>
  }
}

class TargetPlatform(val platform: Platform, val arch: Arch) {
  enum class Arch { x32bit, x64bit }
}

data class HostPort(val host: String, val port: Int)
