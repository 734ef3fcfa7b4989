package com.intellij.docker.agent.progress

/**
 * Text for a terminal; the cursor moves and line clearing are ANSI escape sequences.
 */
fun interface TtySink {
  operator fun invoke(text: String)

  fun ttyCursorUp(lines: Int) {
    if (lines > 0) invoke("\u001b[${lines}A")
  }

  fun ttyCursorDown(lines: Int) {
    if (lines > 0) invoke("\u001b[${lines}B")
  }

  fun ttyClearLine() = invoke("\u001b[2K")
}
