package com.intellij.docker.ui.scaffold

/** The header of a node's details: segments, each a piece of it. */
class Scaffold {
  /** One piece of a header; [EMPTY] shows nothing. */
  class SimpleSegment {
    companion object {
      @JvmField
      val EMPTY: SimpleSegment = SimpleSegment()
    }
  }
}
