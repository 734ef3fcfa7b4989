/*
 * Lets appPort be given as one value or as an array. Before list decoding, a lone element is
 * wrapped in an array and every element becomes a JSON string, so 3000 reads as "3000".
 */
package com.intellij.docker.agent.devcontainers

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonTransformingSerializer

internal object AppPortSerializer : JsonTransformingSerializer<List<String>>(ListSerializer(String.serializer())) {
  override fun transformDeserialize(element: JsonElement): JsonElement {
    return if (element is JsonArray) {
      JsonArray(element.map { it.asJsonString() })
    }
    else {
      JsonArray(listOf(element.asJsonString()))
    }
  }
}
