/*
 * Lets a String property accept any JSON value by passing the element through asJsonString before
 * standard string decoding.
 */
package com.intellij.docker.agent.devcontainers

import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonTransformingSerializer

internal object JsonAsStringSerializer : JsonTransformingSerializer<String>(String.serializer()) {
  override fun transformDeserialize(element: JsonElement): JsonElement =
    element.asJsonString()
}
