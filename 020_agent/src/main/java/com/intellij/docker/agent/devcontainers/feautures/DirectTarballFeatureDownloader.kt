/*
 * Downloads a devcontainer feature as a gzip tarball through the proxy's binary HTTP GET, saves it
 * to a temporary file and extracts it using the base downloader's helpers.
 */
package com.intellij.docker.agent.devcontainers.feautures

import java.nio.file.Path
import kotlin.coroutines.cancellation.CancellationException

class DirectTarballFeatureDownloader(
  feature: DevcontainerFeature,
  workingDir: Path,
  proxy: DevcontainerDataExchangeProxy
) : DevcontainerFeatureDownloader(feature, workingDir, proxy) {
  override suspend fun downloadAndExtract(): Path? {
    val url = "https://${feature.ref.namespace}/devcontainer-feature-${feature.ref.id}.tgz"

    // A failed download yields no feature instead of an error
    val buffer = try {
      proxy.httpGetBin(url, mapOf(
        "user-agent" to "devcontainer",
        "Accept" to "application/x-gzip"
      ))
    }
    catch (e: CancellationException) {
      throw e
    }
    catch (e: Throwable) {
      return null
    }

    val tempFile = saveToTempFile(buffer, feature, ".tgz")
    return extractFeature(feature, tempFile, proxy)
  }
}
