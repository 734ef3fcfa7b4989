package com.intellij.docker.agent.util

import kotlinx.coroutines.CancellationException

/**
 * Like runCatching, but a cancellation is not caught: it goes on to cancel the caller.
 */
inline fun <T> safeCatching(block: () -> T): Result<T> {
  return try {
    Result.success(block())
  }
  catch (e: CancellationException) {
    throw e
  }
  catch (e: Throwable) {
    Result.failure(e)
  }
}
