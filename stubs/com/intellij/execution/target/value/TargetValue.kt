// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.execution.target.value

import org.jetbrains.concurrency.Promise

/** A value known on this machine and on the target, each side perhaps only later. */
interface TargetValue<T> {
  val localValue: Promise<T>
  val targetValue: Promise<T>

  companion object {
    @JvmStatic
    fun <T> fixed(value: T): TargetValue<T> = object : TargetValue<T> {
      override val localValue: Promise<T> = org.jetbrains.concurrency.AsyncPromise<T>().also { it.setResult(value) }
      override val targetValue: Promise<T> = localValue
    }
  }
}
