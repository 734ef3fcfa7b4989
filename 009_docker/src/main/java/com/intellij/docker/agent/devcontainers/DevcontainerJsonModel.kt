package com.intellij.docker.agent.devcontainers

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

/**
 * Strings pass through unchanged. Any other value becomes its JSON text: 8080 gives "8080", true
 * gives "true".
 */
internal fun JsonElement.asJsonString(): JsonElement {
  return when {
    this is JsonPrimitive && isString -> this
    else -> JsonPrimitive(this.toString())
  }
}
