/*
 * Lets a DockerMount be written either as an object or as one string: a string primitive is parsed
 * by DockerMount.fromString and re-encoded into object form before regular decoding.
 */
package com.intellij.docker.agent.devcontainers

import com.intellij.docker.agent.settings.DockerMount
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonTransformingSerializer

internal object DockerMountSerializer : JsonTransformingSerializer<DockerMount>(DockerMount.serializer()) {
  override fun transformDeserialize(element: JsonElement): JsonElement =
    if (element is JsonPrimitive) {
      Json.encodeToJsonElement(DockerMount.serializer(), DockerMount.fromString(element.content))
    }
    else {
      element
    }
}
