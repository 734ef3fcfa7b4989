// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.execution.target.value

import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise

/** Known on the target at once; its local side once resolved. */
open class DeferredLocalTargetValue<T>(targetValue: T) : TargetValue<T> {
  private val local = AsyncPromise<T>()
  override val localValue: Promise<T> get() = local
  override val targetValue: Promise<T> = AsyncPromise<T>().also { it.setResult(targetValue) }

  fun resolve(value: T) {
    local.setResult(value)
  }
}
