package com.intellij.docker.ijent

/**
 * A container id cut to its first 12 characters, as `/docker-<id>` paths and the engine's short ids
 * carry it; it prints as the bare id.
 */
class ShortedContainerId(id: String) {
  private val id: String = id.take(12)

  override fun equals(other: Any?): Boolean = other is ShortedContainerId && other.id == id

  override fun hashCode(): Int = id.hashCode()

  override fun toString(): String = id
}
