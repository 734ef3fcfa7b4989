/*
 * Jackson deserializer that turns a devcontainer lifecycle script value into a LifecycleScript
 * holding a list of commands. A string becomes one command flagged isString, an array becomes one
 * unflagged command, and an object becomes one named command per field. Any other value kind, or
 * an object field that is neither a string nor an array, fails with JsonMappingException.
 */
package com.intellij.docker.agent.devcontainers

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonMappingException
import com.fasterxml.jackson.databind.JsonNode

/**
 * Maps lifecycle scripts - an object, array or a string.
 * Examples:
 * - Commands as strings: ```"initializeCommand": "echo 123"```
 * - Commands as array strings: ```"initializeCommand": ["echo", "123"]```
 * - Parallel commands:
 * ```
 * "postCreateCommand": {
 *   "server": "npm start",
 *   "db": ["mysql", "-u", "root"]
 * },
 * ```
 */
internal object LifecycleScriptDeserializer : JsonDeserializer<DevcontainerJsonModel.LifecycleScript>() {

  override fun deserialize(p: JsonParser, ctxt: DeserializationContext): DevcontainerJsonModel.LifecycleScript {
    // Reading the whole value as a tree lets each branch below test its kind before choosing a
    // mapping.
    val node: JsonNode = p.codec.readTree(p)

    return when {
      // The text stays a single argument, so "echo 123" gives args ["echo 123"].
      node.isTextual -> DevcontainerJsonModel.LifecycleScript(
        listOf(DevcontainerJsonModel.LifecycleScript.Command(
          isString = true,
          args = listOf(node.asText())
        )))
      // Each element is turned into text, so ["echo", "123"] gives args ["echo", "123"], and a
      // number element such as 123 becomes "123".
      node.isArray -> DevcontainerJsonModel.LifecycleScript(
        listOf(DevcontainerJsonModel.LifecycleScript.Command(
          isString = false,
          args = node.map { it.asText() }
        )))
      node.isObject -> {
        // Fields are visited in document order, and each field name becomes the command name, so
        // the example above yields "server" with one argument and "db" with three.
        DevcontainerJsonModel.LifecycleScript(node.fields()
                                                .asSequence()
                                                .flatMap { (name, value) ->
                                                  // each named field is a separate command
                                                  when {
                                                    value.isTextual -> listOf(DevcontainerJsonModel.LifecycleScript.Command(
                                                      name,
                                                      isString = true,
                                                      args = listOf(value.asText())
                                                    ))
                                                    value.isArray -> listOf(DevcontainerJsonModel.LifecycleScript.Command(
                                                      name,
                                                      isString = false,
                                                      args = value.map { it.asText() }
                                                    ))
                                                    else -> throw JsonMappingException(p, "Cannot parse lifecycle script")
                                                  }
                                                }
                                                .toList())
      }
      else -> throw JsonMappingException(p, "Cannot parse lifecycle script")
    }
  }

}
