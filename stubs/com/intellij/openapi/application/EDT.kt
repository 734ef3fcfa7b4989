// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi.application

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import javax.swing.SwingUtilities
import kotlin.coroutines.CoroutineContext

private object EdtDispatcher : CoroutineDispatcher() {
  override fun dispatch(context: CoroutineContext, block: Runnable) = SwingUtilities.invokeLater(block)
}

/** The IDE's event thread (the Swing event thread here). */
val Dispatchers.EDT: CoroutineContext get() = EdtDispatcher
