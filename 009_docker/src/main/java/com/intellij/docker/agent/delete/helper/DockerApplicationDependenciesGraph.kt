package com.intellij.docker.agent.delete.helper

import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.docker.agent.DockerAgentVolume

/**
 * The applications to delete and those that depend on them: a node's children must go before it.
 * T is the kind of application the graph was computed for.
 */
fun interface DockerApplicationDependenciesGraph<T> {
  fun getNodes(): List<Node>

  sealed class Node {
    val children: MutableList<Node> = mutableListOf()
    var parent: Node? = null
      private set

    fun addAndSetParent(child: Node) {
      children.add(child)
      child.parent = this
    }

    class Volume(val volume: DockerAgentVolume) : Node()

    class Container(val container: DockerAgentContainer) : Node()
  }
}
