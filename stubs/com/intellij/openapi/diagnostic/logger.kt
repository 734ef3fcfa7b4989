// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi.diagnostic

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)

/** The logger of the receiver's class. */
fun Any.thisLogger(): Logger = Logger.getInstance(javaClass)

/** Logs the message, built only when tracing is on. */
inline fun Logger.trace(message: () -> String) {
  if (isTraceEnabled) trace(message())
}
