// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.execution.target.value

import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise

/** Known here at once; its target side once resolved. */
open class DeferredTargetValue<T>(localValue: T) : TargetValue<T> {
  private val target = AsyncPromise<T>()
  override val localValue: Promise<T> = AsyncPromise<T>().also { it.setResult(localValue) }
  override val targetValue: Promise<T> get() = target

  fun resolve(value: T) {
    target.setResult(value)
  }
}
