// Stand-in of the host IDE's API (not the IDE itself): progress of suspending work, run as it comes, with no progress bar.
package com.intellij.platform.util.progress

interface ProgressReporter {
  suspend fun <T> indeterminateStep(text: String?, action: suspend () -> T): T
}

suspend fun <T> reportProgress(action: suspend (reporter: ProgressReporter) -> T): T =
  action(object : ProgressReporter {
    override suspend fun <T> indeterminateStep(text: String?, action: suspend () -> T): T = action()
  })
