/*
 * Turns the three JSON shapes of a lifecycle script into the single form that the generated
 * LifecycleScript serializer decodes. A string or an array becomes one unnamed command. An object
 * becomes one named command per entry, and each value must be a string or an array. Any other
 * shape, including a nested object value, throws SerializationException and fails the whole
 * decode.
 */
package com.intellij.docker.agent.devcontainers

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonTransformingSerializer

internal object LifecycleScriptSerializer : JsonTransformingSerializer<DevcontainerJsonModel.LifecycleScript>(
  DevcontainerJsonModel.LifecycleScript.serializer()) {
  /**
   * The primitive and array branches differ only in element type; both pass a null name to
   * Command.from.
   */
  override fun transformDeserialize(element: JsonElement): JsonElement =
    when (element) {
      is JsonPrimitive -> Json.encodeToJsonElement(
        DevcontainerJsonModel.LifecycleScript.serializer(),
        DevcontainerJsonModel.LifecycleScript(listOf(
          DevcontainerJsonModel.LifecycleScript.Command.from(null, element))))

      is JsonArray -> Json.encodeToJsonElement(
        DevcontainerJsonModel.LifecycleScript.serializer(),
        DevcontainerJsonModel.LifecycleScript(listOf(
          DevcontainerJsonModel.LifecycleScript.Command.from(null, element))))

      is JsonObject -> {
        // Entry order is kept. For example, {"a":"x","b":["y","z"]} gives two commands, named a
        // and b, built from "x" and from the array.
        val commands: List<DevcontainerJsonModel.LifecycleScript.Command> = element.entries.map { (name, value) ->
          when (value) {
            is JsonPrimitive -> DevcontainerJsonModel.LifecycleScript.Command.from(name, value)
            is JsonArray -> DevcontainerJsonModel.LifecycleScript.Command.from(name, value)
            else -> throw SerializationException("Cannot parse LifecycleScript")
          }
        }

        // The list is encoded with the same serializer that will decode it, so the output matches
        // its expected structure.
        val result = Json.encodeToJsonElement(DevcontainerJsonModel.LifecycleScript.serializer(),
                                              DevcontainerJsonModel.LifecycleScript(commands))
        result
      }

      else -> throw SerializationException("Cannot parse LifecycleScript")
    }
}
