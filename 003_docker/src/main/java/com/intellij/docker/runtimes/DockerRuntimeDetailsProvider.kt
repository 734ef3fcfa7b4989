package com.intellij.docker.runtimes

import javax.swing.JComponent

/**
 * Gives the details view of a runtime's node.
 */
interface DockerRuntimeDetailsProvider {
  /**
   * The node's content, brought up to date each time the node is shown.
   */
  fun getComponent(): JComponent
}
